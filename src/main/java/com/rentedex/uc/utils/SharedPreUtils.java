/*
 * Declares SharedPreUtils as an empty public class with no members.
 */
package com.rentedex.uc.utils;

public class SharedPreUtils {
}
