/*
 * Holds one constant, the name of a custom permission, inside a nested permission class.
 */
package com.maven.mavenflip;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.example.reader.permission.C2D_MESSAGE";
    }
}
