/*
 * Declares an empty package-private class with no members or behavior.
 */
package edu.washington.cirg.xml;

class Validator$1 {}
