package com.ibm.jsse2;

/**
 * An SSL/TLS record: a five-byte header (content type, protocol version,
 * body length) followed by the body.
 */
interface Record {
}
