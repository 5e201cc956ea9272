/*
 * Immutable record of one change to a RemoteControl feature, holding the feature and its old and
 * new string values. They are set once in the constructor and read through accessors. toString
 * prints all three fields.
 */
package com.evsania.s4h.system.remote_control;

final class ValueChange {

    public ValueChange(RemoteControl.Feature feature, String originalValue, String newValue) {
        _feature = feature;
        _originalValue = originalValue;
        _newValue = newValue;
    }

    public RemoteControl.Feature feature() { return _feature; }
    public String originalValue() { return _originalValue; }
    public String newValue() { return _newValue; }

    @Override
    public String toString() {
        return "ValueChange{" +
                "_feature = " + _feature +
                ", _originalValue = " + _originalValue +
                ", _newValue = " + _newValue +
                '}';
    }

    private final RemoteControl.Feature _feature;
    private final String  _originalValue;
    private final String  _newValue;
}
