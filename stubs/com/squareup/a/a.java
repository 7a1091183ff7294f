/*
 * Stand-in for a helper library class, which no registry serves under this name: the application
 * only takes its shared instance, so this stand-in holds nothing else.
 */
package com.squareup.a;

public final class a {
    public static final a a = new a();

    private a() {
    }
}
