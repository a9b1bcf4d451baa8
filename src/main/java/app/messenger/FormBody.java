/*
 * Names and values live in two parallel lists of equal length. The builder grows them and build
 * copies them, so later adds do not reach a body already built. Encoding happens only when toBytes
 * is called.
 */
package app.messenger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An application/x-www-form-urlencoded request body: name=value pairs, UTF-8 URL-encoded, joined
 * with '&' in the order they were added. Built with {@link FormBodyBuilder}.
 */
public final class FormBody implements Request2.Body {
    private final List<String> names;
    private final List<String> values;

    FormBody(List<String> names, List<String> values) {
        // Copies, so the builder can go on being used after build.
        this.names = new ArrayList<>(names);
        this.values = new ArrayList<>(values);
    }

    public int size() {
        return names.size();
    }

    public String name(int index) {
        return names.get(index);
    }

    public String value(int index) {
        return values.get(index);
    }

    @Override
    public String contentType() {
        return "application/x-www-form-urlencoded";
    }

    @Override
    public byte[] toBytes() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            // '&' goes only between pairs: (a,1) then (b,2) give "a=1&b=2", and no pairs give zero
            // bytes.
            if (i > 0) sb.append('&');
            sb.append(encode(names.get(i))).append('=').append(encode(values.get(i)));
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String encode(String s) {
        try {
            // Form encoding turns a space into '+' and other unsafe bytes into %XX of their UTF-8
            // form, so "a b" becomes "a+b".
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java runtime supports UTF-8, so this branch is not expected to run.
            throw new AssertionError(e);
        }
    }

    public static final class FormBodyBuilder {
        private final List<String> names = new ArrayList<>();
        private final List<String> values = new ArrayList<>();

        public FormBodyBuilder add(String name, String value) {
            // A repeated name is kept and sent once per add, in order.
            names.add(name);
            values.add(value);
            return this;
        }

        public FormBody build() {
            return new FormBody(names, values);
        }
    }
}
