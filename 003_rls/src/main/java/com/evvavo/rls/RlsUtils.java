/*
 * Empty utility class; the plugin keeps one shared static instance of it.
 */
package com.evvavo.rls;

public class RlsUtils {

}
