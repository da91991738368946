/*
 * Holds a fixed one-entry table of XAPKFile records, each pairing a main flag, a version string
 * and a size as read-only public fields.
 */
package naruto.shippuden.andgame.google;

public abstract class OBBData {
    public static final XAPKFile[] xAPKS = {
            new XAPKFile(
                    true,
                    "66",
                    992343601L
            )
    };

    public static class XAPKFile {
        public final boolean mIsMain;
        public final String mFileVersion;
        public final long mFileSize;

        /**
         * Package-private, so only code in this package can build entries.
         */
        XAPKFile( boolean isMain, String fileVersion, long fileSize ) {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
        }
    }
}
