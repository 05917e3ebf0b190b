/*
 * Lets code that mixes this in pass Strings where ByteStrings are expected, encoding them as utf-8
 * unless another charset name is implicitly in scope.
 */
package com.avast

import com.google.protobuf.ByteString

trait CloudUtilsModuleBase {

  implicit def convertStringToByteString(s: String)(implicit charSet: String = "utf-8"): ByteString =
    ByteString.copyFrom(s, charSet)

}
