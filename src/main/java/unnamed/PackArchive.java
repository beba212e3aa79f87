/*
 * Reads entries from one packed resource by name. An index file lists each entry's name, size and
 * byte offset; readEntry opens the pack resource, skips to the offset and reads that many bytes.
 * indexByName maps names to positions that names, sizes and offsets share. When cached is set,
 * entries come from cachedData instead.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class PackArchive {
   public Hashtable indexByName;
   public int[] offsets;
   public int[] sizes;
   public int count;
   public String basePath;
   public String[] names;
   public boolean cached;
   public byte[][] cachedData;

   /**
    * Index load failures are swallowed, leaving the tables null or partly filled; basePath is
    * still set.
    */
   public PackArchive(String indexPath, String basePath) {
      try {
         this.loadIndex(indexPath);
      } catch (Exception e) {
         ;
      }

      this.basePath = basePath;
   }

   /**
    * Index layout: a short count, then for each entry a UTF name, an unsigned 16-bit size (at most
    * 65535 bytes) and an int offset. A repeated name maps to its last position, though names keeps
    * every copy.
    */
   private void loadIndex(String indexPath) throws IOException {
      this.indexByName = new Hashtable();
      DataInputStream stream;
      int entryCount = (stream = GraphicsUtil.openStream(indexPath)).readShort();
      this.count = entryCount;
      this.offsets = new int[entryCount];
      this.sizes = new int[entryCount];
      this.names = new String[entryCount];

      for(int i = 0; i < entryCount; ++i) {
         String name = stream.readUTF();
         this.sizes[i] = stream.readShort() & '\uffff';
         this.offsets[i] = stream.readInt();
         this.indexByName.put(name, new Integer(i));
         this.names[i] = name;
      }

      try {
         stream.close();
      } catch (Exception e) {
         ;
      }

   }

   /**
    * An unknown name, or a pack that cannot be opened or read, throws RuntimeException. A pack that
    * ends early leaves the rest of the array zero.
    */
   public final byte[] readEntry(String name) {
      Integer entry;
      if((entry = (Integer)this.indexByName.get(name)) == null) {
         throw new RuntimeException();
      } else {
         int index = entry.intValue();
         if(this.cached) {
            return this.cachedData[index];
         } else {
            byte[] data = null;

            try {
               InputStream stream = DisplayUtil.openResourceStream(this.getClass(), this.basePath);
               // skip may move fewer bytes than asked, or none, so it is called until the offset
               // is reached; when it moves none, a read moves one byte.
               long left = this.offsets[index];
               while(left > 0) {
                  long skipped = stream.skip(left);
                  if(skipped <= 0) {
                     if(stream.read() < 0) {
                        break;
                     }
                     skipped = 1;
                  }
                  left -= skipped;
               }
               int size;
               data = new byte[size = this.sizes[index]];
               int offset = 0;

               // Loops because InputStream.read may return fewer bytes than asked; reaching the
               // end of the stream stops early and leaves the rest zero.
               while(offset < size) {
                  int read;
                  if((read = stream.read(data, offset, size - offset)) > 0) {
                     offset += read;
                  } else {
                     break;
                  }
               }

               stream.close();
            } catch (Exception e) {
               throw new RuntimeException(name + ": " + e);
            }

            return data;
         }
      }
   }

   /**
    * Wraps the entry bytes so callers can read typed values from them.
    */
   public final DataInputStream openStream(String name) throws IOException {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(this.readEntry(name));
      return new DataInputStream(byteStream);
   }
}
