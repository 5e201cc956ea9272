/*
 * Controller for an embedded web page built from an app asset file. html() reads the whole asset
 * and passes the text through four replacers in list order, each swapping one placeholder token
 * for a string resource. An IOException yields a short error message naming the file instead.
 * shouldOverride lets an optional callback decide which link URLs the web view should not load
 * itself.
 */
package com.evsania.s4h.views;

import android.content.Context;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Function;
import com.welrotec.mdtlib.utils.StreamUtils;
import com.welrotec.mdtlib.views.BasicViewController;
import com.welrotec.mdtlib.views.interfaces.HaveAndroidContext;
import com.evsania.s4h.R;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class WebViewScreen<ContextType extends HaveAndroidContext> extends BasicViewController<ContextType, WebViewView>
        implements WebViewViewControllerInterface {


    private String _assetFileName;
    /**
     * Optional; when null, shouldOverride answers false. Marked transient, so Java serialization
     * skips it.
     */
    transient private Function<String, Boolean> _overrideUrlCallback;


    public WebViewScreen(String assetFileName) {
        _assetFileName = assetFileName;
    }

    @Override
    public Context androidContext() {
        return context().androidContext();
    }

    @Override
    public boolean shouldOverride(String url) {
        // A null callback, or a null result from it, gives false.
        return Optional.ofNullable(_overrideUrlCallback).map(callback -> callback.apply(url)).orElse(false);
    }

    @Override
    protected WebViewView spawnView() {
        return new WebViewView(this);
    }

    public void setOverrideUrlCallback(Function<String, Boolean> overrideUrlCallback) {
        _overrideUrlCallback = overrideUrlCallback;
    }

    @Override
    public String html() {
        String content;
        try {
            String raw = StreamUtils.readAll(context().androidContext().getAssets().open(_assetFileName));
            // reduce feeds raw into the first replacer and each output into the next; for example,
            // a text containing __APP_VERSION__ comes out with the version_string resource in its
            // place.
            content = Stream.of(replacers()).reduce(raw, (text, replacer) -> replacer.apply(text));
        } catch (IOException e) {
            content = "Failed to load asset file: " + _assetFileName;
        }
        return content;
    }

    private List<Function<String, String>> replacers() {
        return Arrays.asList(replacer("__APP_VERSION__", R.string.version_string),
                replacer("__CUSTOMER_SUPPORT_EMAIL__", R.string.customer_support_email),
                replacer("__CUSTOMER_SUPPORT_PHONE__", R.string.customer_support_phone),
                replacer("__BRAND_NAME_NO_SPACE__", R.string.brand_name_no_space));
    }

    private Function<String, String> replacer(String from, int sourceId) {
        Context current = context().androidContext();
        // String.replace swaps every occurrence, not just the first; the context is read once,
        // when the replacer is built.
        return s -> s.replace(from, current.getString(sourceId));
    }
}
