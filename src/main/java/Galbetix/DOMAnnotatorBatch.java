/*
 * Declares an empty public class with no fields or methods.
 */
package Galbetix;

public class DOMAnnotatorBatch {

}
