/*
 * Empty class that declares no state or behaviour.
 */
package com.garralin.vtile.commons.javacode.parser;

public class PackageBean {

}
