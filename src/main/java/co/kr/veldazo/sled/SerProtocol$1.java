package co.kr.veldazo.sled;

final class SerProtocol$1 extends Thread {
   private SerProtocol protocol;

   SerProtocol$1(SerProtocol protocol) {
      this.protocol = protocol;
   }

   public final void run() {
      this.protocol.isBusy = true;
      this.protocol.sendMessage(0, 21, 0, (Object)null);
      int result = this.protocol.setFrequencyHoppingTable();
      if(result != 0) {
         Log2.log(0, true, SerProtocol.TAG, "Region setting error nResult = " + result);
         this.protocol.isBusy = false;
         this.protocol.sendMessage(0, 22, -1, (Object)null);
         return;
      }

      int region = this.protocol.regionInfo.getRegion();
      int channelConfig = this.protocol.getRegionMode(region) == 1 ? 336003840 : 336003328;
      this.protocol.writeOemDataInt((short)172, 250);

      // Each of the 50 channel slots uses three OEM words starting at 188.
      for(int slot = 0; slot < 50; slot++) {
         if(slot < this.protocol.regionInfo.getChannelCount()) {
            int address = slot * 3;
            int channelValue = 3;
            this.protocol.writeOemDataInt((short)(address + 188), 3);
            if(region == 5) {
               if(this.protocol.regionInfo.getChannel(slot) >= 10) {
                  channelValue = this.protocol.regionInfo.getChannelSpacing() * (this.protocol.regionInfo.getChannel(slot) - 10) + 3661
                        | this.protocol.regionInfo.getChannelHighWord() << 16;
               } else {
                  channelValue = this.protocol.regionInfo.getStartFrequency() + this.protocol.regionInfo.getChannelSpacing() * this.protocol.regionInfo.getChannel(slot)
                        | this.protocol.regionInfo.getChannelHighWord() << 16;
               }
            } else if(region == 13 || region == 14) {
               if(this.protocol.regionInfo.getChannel(slot) < 3) {
                  if(this.protocol.regionInfo.getChannel(slot) == 0) {
                     channelValue = this.protocol.regionInfo.getStartFrequency() | this.protocol.regionInfo.getChannelHighWord() << 16;
                  } else if(this.protocol.regionInfo.getChannel(slot) == 1) {
                     channelValue = this.protocol.regionInfo.getChannelHighWord() << 16 | 0x23dc;
                  } else if(this.protocol.regionInfo.getChannel(slot) == 2) {
                     channelValue = this.protocol.regionInfo.getChannelHighWord() << 16 | 0x23e8;
                  }
               } else {
                  channelValue = this.protocol.regionInfo.getChannelSpacing() * (this.protocol.regionInfo.getChannel(slot) - 3) + 9204
                        | this.protocol.regionInfo.getChannelHighWord() << 16;
               }
            } else {
               channelValue = this.protocol.regionInfo.getStartFrequency() + this.protocol.regionInfo.getChannelSpacing() * this.protocol.regionInfo.getChannel(slot)
                     | this.protocol.regionInfo.getChannelHighWord() << 16;
            }

            this.protocol.writeOemDataInt((short)(address + 189), channelValue);
            this.protocol.writeOemDataInt((short)(address + 190), channelConfig);
         } else {
            this.protocol.writeOemDataInt((short)(slot * 3 + 188), 1);
         }
      }

      this.protocol.writeOemDataInt((short)172, this.protocol.regionInfo.getRegion());
      this.protocol.getOemSetting(11);
      this.protocol.isBusy = false;
      this.protocol.sendMessage(0, 22, 0, (Object)null);
   }
}
