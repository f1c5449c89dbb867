/*
 * Runs on the caller's thread to rebuild the device's 50-slot channel table after
 * configureChannels succeeds. Only slots whose index appears in readerSettings'
 * enabled-channel list are filled in. It sets the shared isBusy flag and posts message 21. Each
 * enabled slot gets flag 3, a channel value computed from the slot index, and a configuration word
 * chosen by region mode; every other slot keeps flag 1. Word 172 holds 250 while slots are written
 * and gets the real region afterwards, then OEM setting 11 is read. Each exit clears isBusy and
 * posts message 22, with -1 on failure and 0 on success.
 */
package co.kr.veldazo.sled;

final class EnabledChannelWriter extends Thread {
   private SerProtocol protocol;

   EnabledChannelWriter(SerProtocol protocol) {
      this.protocol = protocol;
   }

   public final void run() {
      this.protocol.isBusy = true;
      this.protocol.sendMessage(0, 21, 0, null);
      // On a nonzero result, nothing is written to the OEM words.
      int result = SerProtocol.configureChannels(this.protocol);
      if(result != 0) {
         Log2.log(0, true, SerProtocol.TAG, "Region setting error nResult = " + result);
         this.protocol.isBusy = false;
         this.protocol.sendMessage(0, 22, -1, null);
         return;
      }

      int region = this.protocol.readerSettings.getRegion();
      // One of two fixed words, picked by whether toRfStateCode returns 1, shared by every enabled
      // slot.
      int channelConfig = this.protocol.toRfStateCode(region) == 1 ? 336003840 : 336003328;
      this.protocol.writeOemDataInt((short)172, 250);

      // Each of the 50 channel slots uses three OEM words starting at 188;
      // only slots listed among the enabled channels are switched on.
      for(int slot = 0; slot < 50; slot++) {
         if(slot < this.protocol.readerSettings.getChannelCount()) {
            int address = slot * 3;
            short flagAddress = (short)(address + 188);
            // Each used slot first gets flag 1. The flag is overwritten with 3 only when the slot
            // index is found in the enabled list.
            this.protocol.writeOemDataInt(flagAddress, 1);
            // The list is fetched again for each slot. An empty list leaves every used slot at
            // flag 1, with words 189 and 190 not written.
            int[] enabledChannels = this.protocol.readerSettings.getEnabledChannels();
            for(int i = 0; i < enabledChannels.length; i++) {
               if(slot == enabledChannels[i]) {
                  int channelValue = 3;
                  this.protocol.writeOemDataInt(flagAddress, 3);
                  if(region == 5) {
                     if(slot >= 10) {
                        // The slot index itself is the channel number here. For example, region 5,
                        // slot 12 and spacing 2 give 2*(12-10)+3661 = 3665 before the high word is
                        // ORed in above bit 15.
                        channelValue = this.protocol.readerSettings.getChannelSpacing() * (slot - 10) + 3661
                              | this.protocol.readerSettings.getChannelHighWord() << 16;
                     } else {
                        channelValue = this.protocol.readerSettings.getStartFrequency() + this.protocol.readerSettings.getChannelSpacing() * slot
                              | this.protocol.readerSettings.getChannelHighWord() << 16;
                     }
                  } else if(region == 13 || region == 14) {
                     // slot is never negative, so for slots 0 to 2 one of the three cases always
                     // assigns channelValue.
                     if(slot < 3) {
                        if(slot == 0) {
                           channelValue = this.protocol.readerSettings.getStartFrequency() | this.protocol.readerSettings.getChannelHighWord() << 16;
                        } else if(slot == 1) {
                           channelValue = this.protocol.readerSettings.getChannelHighWord() << 16 | 0x23dc;
                        } else if(slot == 2) {
                           channelValue = this.protocol.readerSettings.getChannelHighWord() << 16 | 0x23e8;
                        }
                     } else {
                        channelValue = this.protocol.readerSettings.getChannelSpacing() * (slot - 3) + 9204
                              | this.protocol.readerSettings.getChannelHighWord() << 16;
                     }
                  } else {
                     channelValue = this.protocol.readerSettings.getStartFrequency() + this.protocol.readerSettings.getChannelSpacing() * slot
                           | this.protocol.readerSettings.getChannelHighWord() << 16;
                  }

                  this.protocol.writeOemDataInt((short)(address + 189), channelValue);
                  this.protocol.writeOemDataInt((short)(address + 190), channelConfig);
                  // Stops at the first match, so a slot listed twice in the enabled list is
                  // written once.
                  break;
               }
            }
         } else {
            this.protocol.writeOemDataInt((short)(slot * 3 + 188), 1);
         }
      }

      // Written only after all 50 slots, replacing the 250 set before the loop.
      this.protocol.writeOemDataInt((short)172, this.protocol.readerSettings.getRegion());
      this.protocol.getOemSetting(11);
      this.protocol.isBusy = false;
      this.protocol.sendMessage(0, 22, 0, null);
   }
}
