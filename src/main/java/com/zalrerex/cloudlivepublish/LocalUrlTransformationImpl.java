package com.zalrerex.cloudlivepublish;

/**
 * The url transformation the teacher's whiteboard view is given. No line of the program calls a
 * member of it yet, so it holds none.
 */
public class LocalUrlTransformationImpl {
}
