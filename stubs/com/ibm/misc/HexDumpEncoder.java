/*
 * Stand-in for the outside class com.ibm.misc.HexDumpEncoder: the JDK's own
 * hex dump encoder does the work (encodeBuffer from an InputStream, a byte[]
 * or a ByteBuffer to an OutputStream).
 */
package com.ibm.misc;

public class HexDumpEncoder extends sun.security.util.HexDumpEncoder {
}
