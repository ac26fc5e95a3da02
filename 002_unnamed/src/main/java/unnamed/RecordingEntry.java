/*
 * Holds one saved recording, keeps its number, timestamp, cover art id and optional TrackBean, and
 * formats the timestamp as date and time text. write and read share one binary layout, and the
 * stream constructor fills an entry by calling read. Date and time use the default Calendar and
 * time zone.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Image;

/**
 * One saved recording: number, creation time, cover art record id and an optional TrackBean
 * payload, stored in a fixed binary layout.
 */
public final class RecordingEntry {

   private static String dateSeparator = "/";
   private static String timeSeparator = ".";

   public int number;
   public Date timestamp;

   public TrackBean payload;

   // UI-related data and state
   public Image thumbnail = null;

   public int coverArtId = 0;


   private RecordingEntry() {

      // Every entry starts stamped with the current time; the stream constructor then overwrites
      // it in read.
      this.timestamp = Calendar.getInstance().getTime();

   }


   private RecordingEntry(int number) {

      this();
      this.number = number;
   }

   public RecordingEntry(int number, TrackBean payload) {
      this(number);
      this.payload = payload;
   }

   public RecordingEntry(DataInputStream in, boolean withPayload) throws IOException {

      this();
      read(in, withPayload);
   }

   //!---------------------------------------------------------------

   private static void appendPadded(StringBuffer buff, int val) {

      // Pads one-digit values, so 7 becomes "07", which keeps months, days and minutes two digits
      // wide.
      if(val < 10) buff.append("0");
      buff.append(val);
   }

   public final String formatDate() {

      Calendar cal = Calendar.getInstance();
      cal.setTime(this.timestamp);

      StringBuffer buff = new StringBuffer();
      buff.append(cal.get(Calendar.YEAR));
      buff.append(dateSeparator);

      // Calendar months count from zero, so the first month prints as "01".
      appendPadded(buff, cal.get(Calendar.MONTH) + 1);
      buff.append(dateSeparator);

      appendPadded(buff, cal.get(Calendar.DAY_OF_MONTH));

      return buff.toString().trim();
   }

   public final String formatTime() {

      Calendar cal = Calendar.getInstance();
      cal.setTime(this.timestamp);

      // HOUR runs 0..11, so adding 12 for PM gives a 24-hour value: 1:05 PM prints "13.05" and
      // 9:05 AM prints "9.05", with the hour left unpadded.
      int amPm = (cal.get(Calendar.AM_PM) == Calendar.AM) ? 0 : 12;

      StringBuffer buff = new StringBuffer();
      buff.append(amPm + cal.get(Calendar.HOUR));
      buff.append(timeSeparator);

      appendPadded(buff, cal.get(Calendar.MINUTE));

      return buff.toString().trim();
   }

   //!---------------------------------------------------------------


   public final void write(DataOutputStream out) throws IOException {

      // Layout is int number, long millis, int coverArtId, then the payload; read() must keep the same
      // order.
      out.writeInt(number);
      out.writeLong(timestamp.getTime());
      out.writeInt(coverArtId);

      // A payload is required here; entries read with withPayload false have none to write.
      payload.writeTo(out);
   }

   private void read(DataInputStream in, boolean withPayload) throws IOException {

      number = in.readInt();
      // Updates the Date made by the constructor rather than replacing it.
      timestamp.setTime(in.readLong());
      coverArtId = in.readInt();

      // Without the payload, only the fixed 16-byte header is read (4 + 8 + 4 bytes), and the
      // stream is left at the start of the payload.
      if(withPayload) {

         payload = new TrackBean();
         payload.readFrom(in);

      }

   }
}
