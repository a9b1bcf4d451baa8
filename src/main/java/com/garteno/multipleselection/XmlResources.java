/*
 * Exposes the generated id of the mimetypes XML resource as a constant on an uninstantiable
 * holder.
 */
package com.garteno.multipleselection;

import com.miraria.bravotalk.R;

/**
 * XML resource ids used by this module, next to LayoutIds and ResourceIds. They take the values
 * generated for the same names.
 */
public final class XmlResources {

    public static final int mimetypes = R.xml.mimetypes;

    private XmlResources() {
    }
}
