package com.pelvaro.auth.genericforms;

import com.pelvaro.auth.impl.Utils;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Holds label text, its type, fields to highlight
 * and an optional media resource.
 */
public class GenericFormsLabel implements Serializable {

    /**
     * Kept fixed so serialized labels, media bytes included, still deserialize after compatible
     * edits to this class.
     */
    public static final long serialVersionUID = 4096686091889620616L;
    
    /** Label text. */
    public String text;
    
    /**
     * Label type.
     */
    public String type;
    
    /**
     * Fields that should be highlighted.
     * Can be {@code null} or empty.
     */
    public String[] highlightFields;

    /**
     * When this text label has an associated media resource,
     * this field will be set to a MIME Type identifying the contents
     * of the media object. Otherwise, it will be null.
     */
    public String binaryMediaType;

    /**
     * When this text label has an associated media resource,
     * this field will be set to the byte array containing the contents
     * of it. Otherwise, it will be null.
     */
    public byte[] binaryMedia;

    @Override
    public String toString() {
        // Only the media length is printed, never its bytes; a null binaryMedia reports 0, the
        // same as an empty array.
        return Utils.format("%s: text(%s) type(%s) highlightFields(%s) binaryMediaType(%s) binaryLength(%s)",
                getClass().getSimpleName(), text, type, Arrays.toString(highlightFields),
                binaryMediaType, binaryMedia != null ? binaryMedia.length : 0);
    }
}
