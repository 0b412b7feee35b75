/*
 * Reads and writes an ISO media sample entry of type stpp for TTML subtitles. After the standard 6
 * reserved bytes and 16-bit data reference index, it carries three zero-terminated UTF-8 strings,
 * namespace, schema location and auxiliary MIME types, followed by child boxes. getSize must count
 * exactly the bytes that getBox writes, and parse reads them back in the same order.
 */
package subtitles;

import com.coremedia.iso.BoxParser;
import com.coremedia.iso.IsoTypeReader;
import com.coremedia.iso.IsoTypeWriter;
import com.coremedia.iso.boxes.sampleentry.AbstractSampleEntry;
import com.googlecode.mp4parser.DataSource;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;

public class TtmlSampleEntry extends AbstractSampleEntry {

    /**
     * The strings default to empty, so each one still takes a one-byte terminator.
     */
    private String namespace = "";
    private String schemaLocation = "";
    private String auxiliaryMimeTypes = "";

    public TtmlSampleEntry() {
        super("stpp");
    }

    @Override
    public void getBox(WritableByteChannel writableByteChannel) throws IOException {
        writableByteChannel.write(getHeader());
        // The size is the 8 fixed bytes plus each string's UTF-8 bytes and its terminator.
        // Example: namespace "abc" with the other two strings empty gives 6+2+3+1+0+1+0+1 = 14.
        ByteBuffer byteBuffer = ByteBuffer.allocate(6 + 2 + utf8Length(namespace) + 1 + utf8Length(schemaLocation) + 1 + utf8Length(auxiliaryMimeTypes) + 1);
        // A new buffer is zero-filled, so skipping the first 6 bytes leaves the reserved bytes as
        // zeros.
        byteBuffer.position(6);
        IsoTypeWriter.writeUInt16(byteBuffer, dataReferenceIndex);
        IsoTypeWriter.writeZeroTermUtf8String(byteBuffer, namespace);
        IsoTypeWriter.writeZeroTermUtf8String(byteBuffer, schemaLocation);
        IsoTypeWriter.writeZeroTermUtf8String(byteBuffer, auxiliaryMimeTypes);
        // Rewinding sends the whole buffer, which the writes above fill exactly.
        writableByteChannel.write(byteBuffer.rewind());
        writeContainer(writableByteChannel);
    }

    @Override
    public long getSize() {
        long size = getContainerSize() +
                6 + 2 + utf8Length(namespace) + 1 + utf8Length(schemaLocation) + 1 + utf8Length(auxiliaryMimeTypes) + 1;
        // The box header is 8 bytes, or 16 when largeBox is set or when the total with an 8-byte
        // header would reach 2^32. Example: content of 100 bytes gives 108.
        return size + ((largeBox || (size + 8) >= (1L << 32)) ? 16 : 8);

    }

    @Override
    public void parse(DataSource dataSource, ByteBuffer header, long contentSize, BoxParser boxParser) throws IOException {
        // Reads the 8 fixed bytes and takes the data reference index from the last two.
        ByteBuffer byteBuffer = ByteBuffer.allocate(8);
        dataSource.read(byteBuffer.rewind());
        byteBuffer.position(6);
        dataReferenceIndex = IsoTypeReader.readUInt16(byteBuffer);
        // inc marks where the strings start, and each later seek is measured from it.
        long inc = dataSource.position();
        // Reads up to 1024 bytes ahead and keeps the string up to its terminator. The seek after
        // it moves back to just past that terminator.
        byteBuffer = ByteBuffer.allocate(1024);
        dataSource.read(byteBuffer.rewind());
        namespace = IsoTypeReader.readString(byteBuffer.rewind());
        // Example: namespace "abc" puts the next read at inc + 4.
        dataSource.position(inc + utf8Length(namespace) + 1);
        dataSource.read(byteBuffer.rewind());
        schemaLocation = IsoTypeReader.readString(byteBuffer.rewind());
        dataSource.position(inc + utf8Length(namespace) + utf8Length(schemaLocation) + 2);

        dataSource.read(byteBuffer.rewind());
        auxiliaryMimeTypes = IsoTypeReader.readString(byteBuffer.rewind());
        dataSource.position(inc + utf8Length(namespace) + utf8Length(schemaLocation) + utf8Length(auxiliaryMimeTypes) + 3);


        // The child boxes get what is left of contentSize after subtracting header.remaining(),
        // the three strings' bytes and their three terminators.
        initContainer(dataSource, contentSize - (header.remaining() + utf8Length(namespace) + utf8Length(schemaLocation) + utf8Length(auxiliaryMimeTypes) + 3), boxParser);
    }

    private static int utf8Length(String s) {
        // Counts UTF-8 bytes rather than chars, so the size and seeks stay right for non-ASCII
        // text. For example, "é" counts as 2.
        return s.getBytes(StandardCharsets.UTF_8).length;
    }

    public void setAuxiliaryMimeTypes(String auxiliaryMimeTypes) {
        this.auxiliaryMimeTypes = auxiliaryMimeTypes;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public void setSchemaLocation(String schemaLocation) {
        this.schemaLocation = schemaLocation;
    }
}
