/*
 * Runs on the caller's thread to rebuild the device's 50-slot channel table from the protocol's
 * readerSettings, once setFrequencyHoppingTable succeeds. It sets the shared isBusy flag and posts
 * message 21. It then writes three OEM words per slot: a flag, a channel value computed from that
 * slot's channel number, and a configuration word chosen by region mode. Word 172 holds 250 while
 * the slots are written and gets the real region afterwards, followed by a read of OEM setting 11.
 * Each exit clears isBusy and posts message 22, with -1 on failure and 0 on success.
 */
package co.kr.veldazo.sled;

final class HoppingTableWriter extends Thread {
   private SerProtocol protocol;

   HoppingTableWriter(SerProtocol protocol) {
      this.protocol = protocol;
   }

   public final void run() {
      this.protocol.isBusy = true;
      this.protocol.sendMessage(0, 21, 0, null);
      // A nonzero result returns before any OEM word is written, so the table and word 172 keep
      // their earlier contents.
      int result = this.protocol.setFrequencyHoppingTable();
      if(result != 0) {
         Log2.log(0, false, SerProtocol.TAG, "Region setting error nResult = " + result);
         this.protocol.isBusy = false;
         this.protocol.sendMessage(0, 22, -1, null);
         return;
      }

      int region = this.protocol.readerSettings.getRegion();
      // One of two fixed words, picked by whether toRfStateCode returns 1. The same word goes to
      // every used slot.
      int channelConfig = this.protocol.toRfStateCode(region) == 1 ? 336003840 : 336003328;
      this.protocol.writeOemDataInt((short)172, 250);

      // Each of the 50 channel slots uses three OEM words starting at 188.
      for(int slot = 0; slot < 50; slot++) {
         if(slot < this.protocol.readerSettings.getChannelCount()) {
            // Slot 2, for example, uses words 194, 195 and 196.
            int address = slot * 3;
            int channelValue = 3;
            this.protocol.writeOemDataInt((short)(address + 188), 3);
            if(region == 5) {
               if(this.protocol.readerSettings.getChannel(slot) >= 10) {
                  // Multiplication and addition bind tighter than the shift, and the shift tighter
                  // than OR, so the sum is formed first and the high word, moved up 16 bits, is
                  // ORed over it. For example, spacing 2 and channel 12 give 2*2+3661 = 3665 as
                  // the low part.
                  channelValue = this.protocol.readerSettings.getChannelSpacing() * (this.protocol.readerSettings.getChannel(slot) - 10) + 3661
                        | this.protocol.readerSettings.getChannelHighWord() << 16;
               } else {
                  channelValue = this.protocol.readerSettings.getStartFrequency() + this.protocol.readerSettings.getChannelSpacing() * this.protocol.readerSettings.getChannel(slot)
                        | this.protocol.readerSettings.getChannelHighWord() << 16;
               }
            } else if(region == 13 || region == 14) {
               // Channels 0 to 2 each get their own low value. A negative channel number matches
               // none of them and leaves channelValue at 3.
               if(this.protocol.readerSettings.getChannel(slot) < 3) {
                  if(this.protocol.readerSettings.getChannel(slot) == 0) {
                     channelValue = this.protocol.readerSettings.getStartFrequency() | this.protocol.readerSettings.getChannelHighWord() << 16;
                  } else if(this.protocol.readerSettings.getChannel(slot) == 1) {
                     channelValue = this.protocol.readerSettings.getChannelHighWord() << 16 | 0x23dc;
                  } else if(this.protocol.readerSettings.getChannel(slot) == 2) {
                     channelValue = this.protocol.readerSettings.getChannelHighWord() << 16 | 0x23e8;
                  }
               } else {
                  channelValue = this.protocol.readerSettings.getChannelSpacing() * (this.protocol.readerSettings.getChannel(slot) - 3) + 9204
                        | this.protocol.readerSettings.getChannelHighWord() << 16;
               }
            } else {
               channelValue = this.protocol.readerSettings.getStartFrequency() + this.protocol.readerSettings.getChannelSpacing() * this.protocol.readerSettings.getChannel(slot)
                     | this.protocol.readerSettings.getChannelHighWord() << 16;
            }

            this.protocol.writeOemDataInt((short)(address + 189), channelValue);
            this.protocol.writeOemDataInt((short)(address + 190), channelConfig);
         } else {
            // Slots at or past getChannelCount get only flag 1 in their first word; their other
            // two words are not written.
            this.protocol.writeOemDataInt((short)(slot * 3 + 188), 1);
         }
      }

      // Written last, so word 172 changes from 250 to the region only after every slot has been
      // written.
      this.protocol.writeOemDataInt((short)172, this.protocol.readerSettings.getRegion());
      this.protocol.getOemSetting(11);
      this.protocol.isBusy = false;
      this.protocol.sendMessage(0, 22, 0, null);
   }
}
