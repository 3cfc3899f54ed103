/*
 * Sorts strings in reverse natural order, so newest timestamp-prefixed entries come first.
 */
package com.tellelia.mobilefax;

import java.util.Comparator;

class RevStrComp implements Comparator<String>
{
 public int compare(String strA, String strB)
 {
  return strB.compareTo(strA);
 }
}
