package app.mime;

/**
 * A set of static methods to check DRM MIME types.
 */
public class DrmMimeTypes {

    /**
     * MIME type for OMA DRM text.
     */
    public static final String MIMETYPE_OMADRM_TEXT = "application/vnd.oma.drm.text";

    /**
     * Returns true if the given mimeType is exactly the OMA DRM text type.
     * The comparison is case-sensitive and supports no wildcards.<br>
     * For example:
     * <p>
     * <code>
     * DrmMimeTypes.isOmaDrmText(null) -> False<br>
     * DrmMimeTypes.isOmaDrmText("image/gif") -> False<br>
     * DrmMimeTypes.isOmaDrmText("application/vnd.oma.drm.text") -> True<br>
     * </code>
     * </p>
     * @param mimeType
     * @return true if mimeType is the OMA DRM text type, false otherwise
     */
    public static boolean isOmaDrmText(final String mimeType) {
        // Calling equals on the constant lets a null mimeType return false instead of throwing.
        return MIMETYPE_OMADRM_TEXT.equals(mimeType);
    }

}
