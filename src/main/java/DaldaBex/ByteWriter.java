package DaldaBex;

import java.io.ByteArrayOutputStream;

// The byte sink that payloads write their fields to.
class ByteWriter extends ByteArrayOutputStream {
}
