package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

/**
 * Stand-in for the JSR-135 (MMAPI) RecordControl, which MicroEmulator 2.0.4 does not ship: only the
 * members the song app calls. The capture player of the stand-in Manager implements it.
 */
public interface RecordControl extends Control
{
    void setRecordStream(OutputStream stream);

    String getContentType();

    void startRecord();

    void stopRecord();

    void commit() throws IOException;

    void reset() throws IOException;
}
