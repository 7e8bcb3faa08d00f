/*
 * Declares TransformV2 as a subclass of TransformEx that adds no members.
 */
package com.weldero.monorail.tools;

public class TransformV2 extends TransformEx {

}
