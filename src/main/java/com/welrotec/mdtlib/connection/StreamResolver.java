package com.welrotec.mdtlib.connection;

/**
 * Handler for resolving input source to input stream.
 *
 * @param <SourceType> input source type.
 */
public interface StreamResolver<SourceType> {
    /**
     * <p>Get input stream for passed source. <b>Must not return null.</b></p>
     *
     * @param source data source which can be used for creating input stream.
     * @return input stream to read data from.
     */
    BackedStream resolveToStream(SourceType source);
}
