/*
 * Declares an empty class with no fields or methods.
 */
package ixletec.lucene;

public class CheckIndex {

}
