/*
 * Rewrites an image file name to its variant for a size. It strips a "_normal.jpg", "_thumb.jpg"
 * or ".jpg" ending, then appends the suffix for BIG, NORMAL or any other size.
 */
package com.maven.mavenflip.util;

public class ImageFileName {

    public static String getFileNameMavenFlip(String nameImage, String size) {
        String name = nameImage;
        // Names with no "jpg" come back unchanged. For example, "a_thumb.jpg" with "NORMAL"
        // becomes "a_normal.jpg".
        if (name.contains("jpg")) {
            if (name.contains("_normal.jpg")) {
                name = name.replace("_normal.jpg", "");
            }else if (name.contains("_thumb.jpg")) {
                name = name.replace("_thumb.jpg", "");
            }else {
                name = name.replace(".jpg", "");
            }
            if("BIG".equals(size)){
                name = name.concat(".jpg");
            }else if("NORMAL".equals(size)){
                name = name.concat("_normal.jpg");
            }else{
                name = name.concat("_thumb.jpg");
            }

        }

        return name;
    }

    /**
     * The empty size selects the thumbnail suffix.
     */
    public static String getFileNameMavenFlip(String nameImage) {
        return getFileNameMavenFlip(nameImage,"");
    }

}
