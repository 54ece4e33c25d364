/*
 * Public class with no declared fields, constructors or methods.
 */
package com.oblania.handset.util;

public class TmUtilStandalone {

}
