/* Stand-in for the host application's value convertor: plain replacement so this module builds and runs. */
package com.im.df.api.support;

import com.im.commons.progress.DFEnvironmentRO;

/** Converts typed text to a field's value: Integer for integer fields, else the trimmed text. */
public final class DFDataConvertor {

    private final boolean integer;

    public DFDataConvertor(boolean integer) {
        this.integer = integer;
    }

    /** @throws NumberFormatException when an integer field gets text that is no integer */
    public Object convert(String text, DFEnvironmentRO env) {
        if (text == null) {
            return null;
        }
        String t = text.trim();
        if (t.isEmpty()) {
            return null;
        }
        return integer ? (Object) Integer.valueOf(t) : t;
    }
}
