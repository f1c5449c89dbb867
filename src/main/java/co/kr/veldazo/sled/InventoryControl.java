/*
 * Reads raw bytes from a serial link on a background thread, rebuilds length-prefixed and
 * checksummed frames, acknowledges them, and routes their payloads to SerProtocol callbacks. run
 * first drains stale input until a quiet period, then loops: each read goes to parsePacket, which
 * validates and acknowledges a frame and hands it to the inner PacketAnalyzer, or keeps it in
 * mFragments until the rest arrives. Two Timer-driven tasks end the wait loops in run and
 * discard stored fragments, and the ack timeout also sends a negative ack. PacketAnalyzer handles
 * each payload as soon as it is enqueued, keeping RF bytes in its own buffer between payloads.
 */
package co.kr.veldazo.sled;

import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A Thread whose run loop owns the serial reads; stopReading ends the loop, and the loop clears
 * all buffers on exit.
 */
class InventoryControl extends Thread {
    private static final String TAG = InventoryControl.class.getSimpleName();
    private SerProtocol mSerial = null;
    /**
     * Set when Build.FINGERPRINT gives the build type "user"; it only picks the timer delay below.
     */
    private boolean mUserBuild;

    /**
     * True while run is draining input after a parse failure; only the ack timer task sets it back
     * to false, which ends that drain loop.
     */
    private volatile boolean mAckTimerReady;
    /**
     * True during the startup flush; the flush timer task clears it once no data has arrived for
     * mMillisInFuture.
     */
    private volatile boolean mFlushTimerReady;
    /**
     * Delay in milliseconds for both timers: 200 on a user build, 500 otherwise.
     */
    private int mMillisInFuture;
    
    /**
     * Fragments of a frame that has not fully arrived, kept in arrival order; parsePacket puts
     * them in front of the next read, and the timers and clearCollections empty it.
     */
    private CopyOnWriteArrayList<byte[]> mFragments = null;
    
    private PacketAnalyzer mPacketAnalyzer = null;

    public InventoryControl(SerProtocol serial) {
    	new ReceiveHandler(this);

    	if (serial == null) {
    		Log2.log(0, true, TAG, "serial is null");
    	}

    	mSerial = serial;

    	mUserBuild = false;
    	if (Build.FINGERPRINT.contains(":user/")) {
    		mUserBuild = true;
    	}

    	mMillisInFuture = mUserBuild ? 200 : 500;   // user build : 0.2 sec
    	mAckTimerReady = false;
    	mFlushTimerReady = false;

    	mFragments = new CopyOnWriteArrayList<byte[]>();
    	mPacketAnalyzer = new PacketAnalyzer();

    	clearCollections();

    	// Raw read target reused by the flush loop, the main loop and the ack drain loop.
    	mBuffer = new byte[1024];
    }

    private volatile boolean running;
	/**
	 * Clearing running ends the main loop and the ack drain loop after the current readData
	 * returns; dropping the analyzer makes later enqueues from parsePacket only log and makes
	 * dispatchMessage do nothing.
	 */
	public final void stopReading() {
		running = false;
		
		if (mPacketAnalyzer != null) {
			mPacketAnalyzer = null;
		}
	}
	
    public final void resetAnalyzer() {
    	if (mPacketAnalyzer != null) {
    		mPacketAnalyzer.resetIgnoreAbort();
    	}
    }
 
    private byte[] mBuffer;
    /**
     * Returns at once if no serial link was given, so the thread ends without reading.
     */
    @Override public void run() {
        if (mSerial == null) {
        	Log2.log(0, true, TAG, "mSerial is null");
            return;
        }

        Log2.log(3, true, TAG, "read buffer flush");

        // Flush phase: every non-empty read restarts the timer, so the loop exits only after a
        // full quiet period, for example 500 ms with no bytes on a non-user build.
        mFlushTimerReady = true;
        startFlushTimer();

        // flush read buffer
        do {
        	int readCount = mSerial.readData(mBuffer);

        	if( readCount > 0 ) {
        		startFlushTimer();
        	}
        } while (mFlushTimerReady);

        // Drops anything the flush left behind, so the main loop starts with no fragments or
        // queued packets.
        clearCollections();

        Log2.log(3, true, TAG, "Enter SerialReadThread loop");

        running = true;
        // parsePacket works on this copy and its length argument; bytes past the received count
        // are leftovers from earlier reads and are never looked at.
        byte[] buffer = new byte[1024];
        
        while(running) {
        	int nActualReceiveCount = 0;

            nActualReceiveCount = mSerial.readData( mBuffer );

            // Zero or negative counts are retried right away without parsing.
            if( nActualReceiveCount <= 0) {
                continue;
            }
            
            System.arraycopy(mBuffer, 0, buffer, 0, nActualReceiveCount);

            PacketUtil.printReadBytes(buffer, nActualReceiveCount);
            
            // A negative result means a header, index or checksum error. The loop then reads and
            // throws away input, restarting the ack timer on each chunk, until the timer fires
            // after a quiet period; that clears stored fragments and sends writeAck(false) for the
            // whole bad burst.
            if (parsePacket(buffer, nActualReceiveCount) < 0) {
                mAckTimerReady = true;
                startAckTimer();

                do {
                    int recvCount = mSerial.readData( mBuffer );
                    if( recvCount > 0 ){
                        startAckTimer();
                    }
                } while (mAckTimerReady && running);
            }
        }

        clearCollections();

        Log2.log(3, true, TAG, "Escape SerialReadThread loop");
    }

    // parse received packet
    private int parsePacket(byte[] buffer, int packetLength){
        // New data has arrived, so any pending ack timeout is stopped before the fragments are
        // joined.
        cancelAckTimer();
        
    	int nLen=0;
    	// Stored fragments go in front of the new bytes. For example, a 4-byte fragment plus a
    	// 10-byte read gives a 14-byte buffer with the fragment at 0 to 3.
    	if( mFragments.size()>0 ) {
    		for (byte[] arBuf : mFragments) {
    			int nUnit = arBuf.length;
    			nLen += nUnit;
    		}
    		packetLength += nLen;
    	}

    	byte[] buf2Analyze = new byte[packetLength];
    	if( nLen>0 ) {
    		int n=0;
    		for (byte[] arBuf : mFragments) {
    			int nUnit = arBuf.length;
    			n += nUnit;
    			System.arraycopy(arBuf, 0, buf2Analyze, n-nUnit, nUnit);
    		}
    		System.arraycopy(buffer, 0, buf2Analyze, n, packetLength-n);
    		mFragments.clear();
    	} else {
    		System.arraycopy(buffer, 0, buf2Analyze, 0, packetLength);
    	}

        // Five bytes or fewer cannot hold the header and length field, so such input is stored
        // whole and the ack timer started.
        if (packetLength > 5) {
            try {
                // The first two bytes must match one of five fixed pairs; the first byte later
                // chooses where the payload goes.
                if (!(buf2Analyze[0] == (byte)0x43 && buf2Analyze[1] == (byte)0x40) &&
                    !(buf2Analyze[0] == (byte)0x53 && buf2Analyze[1] == (byte)0x50) &&
                    !(buf2Analyze[0] == (byte)0x63 && buf2Analyze[1] == (byte)0x60) &&
                	!(buf2Analyze[0] == (byte)0x73 && buf2Analyze[1] == (byte)0x70) &&
                	!(buf2Analyze[0] == (byte)0x83 && buf2Analyze[1] == (byte)0x80) ) {
                    Log2.log(0, true, TAG, "header error");
                    return -3;
                }

                // Byte 2 must be 0x03. Otherwise the method returns 0 with no ack and nothing
                // stored, so these bytes are dropped.
                if (buf2Analyze[2] != (byte)0x03) {
                    Log2.log(0, true, TAG, "mode error");
                    return 0;
                }

                // Big-endian total frame length from bytes 3 and 4, covering header and checksum.
                // For example, 0x00 0x0C gives 12.
                int nReceive = (0x00ff & buf2Analyze[4]) + (0x00ff & buf2Analyze[3])*256;

                // If bytes follow the first frame and begin a 0x63 0x60 frame, that trailing frame
                // is cut out using its own length field and queued as a notification. packetLength
                // is then cut down to the first frame so the exact-length test below can pass.
                if(packetLength > nReceive && buf2Analyze[nReceive]==(byte)0x63 && buf2Analyze[nReceive+1]==(byte)0x60 ) {
                	int nReLen = (0x00ff & buf2Analyze[nReceive+4]) + (0x00ff & buf2Analyze[nReceive+3])*256;
                	byte [] arReceived = null;
                	arReceived = new byte[nReLen];
                	System.arraycopy(buf2Analyze, nReceive, arReceived, 0, arReceived.length);
                	
					if( mPacketAnalyzer != null ) {
						mPacketAnalyzer.enqueue(mPacketAnalyzer.GET_DATA_FOR_BBNOTIFICATION, arReceived);
						arReceived = null;
					}else{
						Log2.log(3, true, TAG, "1.Analyzer");
					}

                    Log2.log(3, true, TAG, "rePacket::Receive = " + nReceive + " / len = "+ nReceive);
                    packetLength = nReceive;
                }

                // Only an exact length match is processed. Shorter input, or longer input with no
                // trailing notification, is stored as one fragment.
                if (nReceive + 0 == packetLength) {
                    // Checksum verification
                    int chksum = 0;
                    // Adds every byte except the last two, each read as unsigned.
                    for(int i=0; i<nReceive - 2; i++){
                        chksum += 0x00ff & buf2Analyze[i + 0];
                    }

                    String str_Sum = Integer.toHexString(chksum);

                    // Keeps the last four hex digits of the sum, so 0x12345 becomes the string
                    // 2345 and is parsed back with radix 16, to compare against the 16-bit
                    // big-endian trailer.
                    if(str_Sum.length() > 4 ){
                        str_Sum = str_Sum.substring(str_Sum.length() - 4 , str_Sum.length() );
                        chksum = PacketUtil.parseRadix(str_Sum ,16);
                    }

                    if (chksum != ((0x00ff & buf2Analyze[nReceive + 0 - 1]) + (0x00ff & buf2Analyze[nReceive + 0 - 2])*256)) {
                        Log2.log(0, true, TAG, "checksum error");
                        return -1;
                    }

                    // Every frame that passes the checksum is acknowledged positively before its
                    // payload is queued.
                    if( buf2Analyze[0]==(byte)0x63 && buf2Analyze[1]==(byte)0x60 && buf2Analyze[2]==(byte)0x03
                    	&& buf2Analyze[3]==(byte)0x00 && buf2Analyze[4]==(byte)0x09 && buf2Analyze[5]==(byte)0x08 ) {
                        mSerial.writeAck(true);
                    } else {
                        mSerial.writeAck(true);
                    }
                    
                    // For this header the payload is the frame without its 5 header bytes and 2
                    // checksum bytes. For example, a 20-byte frame yields 13 bytes starting at
                    // offset 5.
                    if( buf2Analyze[0]==(byte)0x43 ) {
                    	byte [] arReceived = null;
            			arReceived = new byte[nReceive-7];
            			System.arraycopy(buf2Analyze, 5, arReceived, 0, arReceived.length);
            			
            			if( mPacketAnalyzer != null ) {
            				mPacketAnalyzer.enqueue(mPacketAnalyzer.GET_DATA_FOR_RFPACKET, arReceived );
            				arReceived = null;
            			} else {
							Log2.log(3, true, TAG, "2.Analyzer");
            			}
                    } else {
                    	// Every other header passes the whole frame, header and checksum included,
                    	// to the analyzer.
                    	byte [] arReceived = null;
            			arReceived = new byte[nReceive];
            			System.arraycopy(buf2Analyze, 0, arReceived, 0, arReceived.length);
            			
            			if( buf2Analyze[0] == (byte)0x53 ) {
            				if( mPacketAnalyzer != null ) {
            					mPacketAnalyzer.enqueue(mPacketAnalyzer.GET_DATA_FOR_SDCARDPACKET, arReceived );
            					arReceived = null;
            				} else {
								Log2.log(3, true, TAG, "3.Analyzer");
							}
            			} else if( buf2Analyze[0] == (byte)0x63 ) {
            				if( mPacketAnalyzer != null) {
            					mPacketAnalyzer.enqueue(mPacketAnalyzer.GET_DATA_FOR_BBNOTIFICATION, arReceived );
            					arReceived = null;
            				} else {
								Log2.log(3, true, TAG, "4.Analyzer");
            				}
            			} else if( buf2Analyze[0] == (byte)0x73 ) {
            				if( mPacketAnalyzer != null) {
            					mPacketAnalyzer.enqueue(mPacketAnalyzer.GET_DATA_FOR_NTPACKET, arReceived );
            					arReceived = null;
            				} else {
								Log2.log(3, true, TAG, "5.Analyzer");
            				}
            			} else if( buf2Analyze[0] == (byte)0x83 ) {
            				if( mPacketAnalyzer != null) {
            					mPacketAnalyzer.enqueue(mPacketAnalyzer.GET_DATA_FOR_BBPACKET, arReceived );
            					arReceived = null;
            				} else {
								Log2.log(3, true, TAG, "6.Analyzer");
            				}
            			}
                    }

                } else {
                    // The partial frame becomes one fragment. If the rest does not arrive before
                    // the ack timer fires, the fragments are dropped and a negative ack is sent.
                    byte[] arBuff = new byte[packetLength];
                    System.arraycopy(buf2Analyze, 0, arBuff, 0, arBuff.length);
                    mFragments.add(arBuff);
                    arBuff = null;

                    startAckTimer();    // wait for the rest of the packet
                }
            } catch (ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException) {
            	Log2.log(0, true, TAG, "index error");
                return -2;
            }
        } else {
            byte[] arBuff = new byte[packetLength];
            System.arraycopy(buf2Analyze, 0, arBuff, 0, arBuff.length);
            mFragments.add(arBuff);
            arBuff = null;

            startAckTimer();    // wait for the rest of the packet
        }
        
    	return 0;
    }

    /**
     * Empties the fragment list and both analyzer buffers; called at construction, before and
     * after the main loop, and on an inventory-state notification.
     */
    protected final void clearCollections() {
        Log2.log(3, true, TAG, "clearCollections");

        if (mFragments != null) {
            mFragments.clear();
        }
        if (mPacketAnalyzer != null) {
        	mPacketAnalyzer.clearQueues();
        }
    }

    private TimerTask timerTaskAck = null;
    private Timer timerAck = null;
    /**
     * Replaces any pending ack timeout with a new Timer. When it fires after mMillisInFuture it
     * ends the drain loop in run, discards stored fragments and sends a negative ack.
     */
    private void startAckTimer() {
    	cancelAckTimer();
    	timerTaskAck = new TimerTask() {
    		@Override
    		public void run() {
    			Log2.log(3, true, TAG, "ackTimeout");

    			mAckTimerReady = false;

    			mFragments.clear();

    			mSerial.writeAck(false);
    		}
    	};

    	timerAck = new Timer();
    	timerAck.schedule(timerTaskAck, mMillisInFuture);
    }
        
    /**
     * Leaves mAckTimerReady as it is; only the timer task resets it.
     */
    private void cancelAckTimer() {
    	if (timerAck != null) {
    		timerAck.cancel();
    		timerAck = null;
    	}
    }

    private TimerTask timerTaskFlush = null;
    private Timer timerFlush  = null;
    /**
     * Each call moves the flush deadline forward by cancelling the old Timer and scheduling a new
     * one.
     */
    private void startFlushTimer() {
        if (timerFlush != null) {
            timerFlush.cancel();
            timerFlush = null;
        }

        timerTaskFlush = new TimerTask() {
            @Override
            public void run() {
                mFlushTimerReady = false;

                mFragments.clear();
            }
        };

        timerFlush = new Timer();
        timerFlush.schedule(timerTaskFlush, mMillisInFuture);
    }

    /**
     * Turns queued payloads into SerProtocol calls by type. _tempRFBuffer keeps RF bytes that are
     * not yet enough for the current serial state, or that are left over after splitting, until
     * the next RF payload.
     */
    final class PacketAnalyzer {
        /**
         * Type codes passed to enqueue by parsePacket, and also taken from Message.what in
         * dispatchMessage.
         */
        private static final int GET_DATA_FOR_RFPACKET         = 4;
        private static final int GET_DATA_FOR_SDCARDPACKET     = 5;
        private static final int GET_DATA_FOR_BBNOTIFICATION   = 6;
        private static final int GET_DATA_FOR_NTPACKET         = 7;
        private static final int GET_DATA_FOR_BBPACKET         = 8;

        private final Object rfLock = new Object();
        private final Object bbLock = new Object();
        private final Object bbbcLock = new Object();

        /**
         * Set by an overflow notification; while it is set, the next abort unit found in RF data
         * is dropped once and the flag is cleared.
         */
        private boolean ignoreAbort;

        private  CopyOnWriteArrayList<byte[]> _tempRFBuffer = null;
        private CopyOnWriteArrayList<AnalyzedPacket> queue = null;
        private InventoryControl owner = null;

        public PacketAnalyzer() {
        	owner = InventoryControl.this;

        	Log2.log(3, true, TAG, "PacketAnalyzerThread");

            _tempRFBuffer = new CopyOnWriteArrayList<byte[]>();

            queue = new CopyOnWriteArrayList<AnalyzedPacket>();
            
            setIgnoreAbort(false);
        }

        public final void clearQueues() {
            if (_tempRFBuffer != null) {
            	_tempRFBuffer.clear();
            }
            if (queue != null) {
            	queue.clear();
            }
        }

        public final synchronized void resetIgnoreAbort() {
        	Log2.log(3, true, TAG, "PacketAnalyzerThread resetIgnoreAbort");
        	ignoreAbort = false;
        }

        private synchronized void setIgnoreAbort(boolean ignoreAbort) {
        	this.ignoreAbort = ignoreAbort;
        }
        
        private synchronized boolean isIgnoreAbort() {
        	return ignoreAbort;
        }
        
        /**
         * Each lock keeps calls of its own kind into SerProtocol from overlapping.
         */
        private void sendRf(byte[] data) {
        	synchronized (rfLock) {
        		owner.mSerial.analyzeResponse(data);
        	}
        }
        
        private void sendBbbc(byte[] data) {
        	synchronized (bbbcLock) {
        		owner.mSerial.handleReceived(data);
        	}
        }
        
        private final class AnalyzedPacket {
        	protected int type;
        	protected byte[] data;
        }

        /**
         * Copies the data, appends it, then walks the queue, handling and removing each entry. The
         * method is synchronized, so only one caller drains at a time, and null data is ignored. A
         * break inside a case leaves only the switch, so the entry is still removed.
         */
        protected synchronized final void enqueue(int type, byte[] data) {
        	if (data == null) {
        		return;
        	}
        	AnalyzedPacket e = new AnalyzedPacket();
        	e.type = type;
        	e.data = new byte[data.length];
        	System.arraycopy(data, 0, e.data, 0, data.length);
        	queue.add(e);
        	
            if (queue != null && queue.size() > 0) {
                byte[] _global;
                
                for (AnalyzedPacket ep : queue) {
                	switch (ep.type) {
		                case GET_DATA_FOR_RFPACKET: {
							_global = ep.data;

							Log2.log(3, true, TAG, "GetDataForRF");

							int nReceive = _global.length;

							// keep incomplete packets until enough data has arrived for the current state
							if(owner.mSerial.getState() == 2048 || owner.mSerial.getState() == 4096 ){
								byte[] arReceived = new byte[nReceive];
								System.arraycopy(_global, 0, arReceived, 0, nReceive);
								_tempRFBuffer.add(arReceived);

								int nRfPacketTempLen = 0;
								for (byte[] tempBuffer : _tempRFBuffer) {
									nRfPacketTempLen += tempBuffer.length;
								}

								if(owner.mSerial.getState() == 2048){
									if (nRfPacketTempLen < 48) {
										break;
									}
									_tempRFBuffer.remove(_tempRFBuffer.size()-1);
								}else if( owner.mSerial.getState() == 4096) {
									if (nRfPacketTempLen < 32) {
										break;
									}
									_tempRFBuffer.remove(_tempRFBuffer.size()-1);
								}
							}

							// The same collect-or-continue rule, with a threshold of 8 bytes for
							// both states.
							if(owner.mSerial.getState() == 512 || owner.mSerial.getState() == 1024 ){
								byte[] arReceived = new byte[nReceive];
								System.arraycopy(_global, 0, arReceived, 0, nReceive);
								_tempRFBuffer.add(arReceived);

								int nRfPacketTempLen = 0;
								for (byte[] tempBuffer : _tempRFBuffer) {
									nRfPacketTempLen += tempBuffer.length;
								}

								if (nRfPacketTempLen < 8) {
									break;
								}
								_tempRFBuffer.remove(_tempRFBuffer.size()-1);
							}

							// The same rule with thresholds of 64, 16 and 16 bytes.
							if(owner.mSerial.getState() == 8192 || owner.mSerial.getState() == 16384 || owner.mSerial.getState() == 32768 ){
								byte[] arReceived = new byte[nReceive];
								System.arraycopy(_global, 0, arReceived, 0, nReceive);
								_tempRFBuffer.add(arReceived);

								int nRfPacketTempLen = 0;
								for (byte[] tempBuffer : _tempRFBuffer) {
									nRfPacketTempLen += tempBuffer.length;
								}

								if(owner.mSerial.getState() == 8192){
									if (nRfPacketTempLen < 64) {
										break;
									}
									_tempRFBuffer.remove(_tempRFBuffer.size()-1);
								}else if(owner.mSerial.getState() == 16384){
									if (nRfPacketTempLen < 16) {
										break;
									}
									_tempRFBuffer.remove(_tempRFBuffer.size()-1);
								}else if(owner.mSerial.getState() == 32768){
									if (nRfPacketTempLen < 16) {
										break;
									}
									_tempRFBuffer.remove(_tempRFBuffer.size()-1);
								}
							}

							// prepend the stored fragments to the received data
							int nTempLen;
							// All stored fragments are joined in order, followed by the current
							// payload, and the store is emptied.
							if (_tempRFBuffer.size() > 0) {
								nTempLen = 0;
								for (byte[] tempBuffer : _tempRFBuffer) {
									nTempLen += tempBuffer.length;
								}
								nReceive += nTempLen;
							} else {
								nTempLen = 0;
							}

							byte[] rfPacket = new byte[nReceive];
							if (nTempLen > 0) {
								int n = 0;
								for (byte[] tempBuffer : _tempRFBuffer) {
									System.arraycopy(tempBuffer, 0, rfPacket, n, tempBuffer.length);
									n += tempBuffer.length;
								}
								System.arraycopy(_global, 0, rfPacket, nTempLen, nReceive - nTempLen);
								_tempRFBuffer.clear();
							} else {
								System.arraycopy(_global, 0, rfPacket, 0, nReceive);
							}

							int state = owner.mSerial.getState();
							// The seven threshold states send the whole joined packet at once. Any
							// other state splits it into units.
							if (state != 512 && state != 1024 && state != 2048 && state != 4096 && state != 8192 && state != 16384
									&& state != 32768) {
								if (nReceive > 5) {
									// split into units whose length is given at offset 5
									int offset;
									int next;
									for (offset = 0; offset < nReceive - 5; offset = next) {
										// Unit length is four times the value read at offset + 5,
										// plus 8. For example, a value of 3 gives a 20-byte unit.
										// The loop stops when fewer than 6 bytes remain or the
										// next unit would run past the end.
										int unitLen = PacketUtil.readShort(rfPacket, offset + 5) * 4 + 8;
										next = offset + unitLen;
										if (nReceive < next) {
											break;
										}
										byte[] unit = new byte[unitLen];
										System.arraycopy(rfPacket, offset, unit, 0, unitLen);
										sendRf(unit);
									}

									// The eight bytes after the last whole unit are checked for a
									// fixed abort pattern, which is forwarded or dropped once
									// depending on ignoreAbort, and for a fixed zero pattern,
									// which is skipped.
									if (nReceive - offset >= 8) {
										boolean isAbort = rfPacket[offset] == (byte)0x40 && rfPacket[offset + 1] == (byte)0x03
												&& rfPacket[offset + 2] == (byte)0xBF && rfPacket[offset + 3] == (byte)0xFC
												&& rfPacket[offset + 4] == (byte)0xBF && rfPacket[offset + 5] == (byte)0xFC
												&& (rfPacket[offset + 6] == (byte)0xBF || rfPacket[offset + 6] == (byte)0xBE)
												&& rfPacket[offset + 7] == (byte)0xFC;

										if (isAbort) {
											if (isIgnoreAbort()) {
												setIgnoreAbort(false);
											} else {
												byte[] abort = new byte[8];
												System.arraycopy(rfPacket, offset, abort, 0, 8);
												sendRf(abort);
											}
											offset += 8;
										} else if (rfPacket[offset] == 0x00 && rfPacket[offset + 1] == 0x00 && rfPacket[offset + 2] == 0x09
												&& rfPacket[offset + 3] == 0x00 && rfPacket[offset + 4] == 0x00 && rfPacket[offset + 5] == 0x00
												&& rfPacket[offset + 6] == 0x00 && rfPacket[offset + 7] == 0x00) {
											offset += 8;
										}
									}

									// keep the remainder for the next packet
									if (offset < nReceive) {
										int restLen = nReceive - offset;
										byte[] rest = new byte[restLen];
										System.arraycopy(rfPacket, offset, rest, 0, restLen);
										_tempRFBuffer.add(rest);
									}
									break;
								}
								// Packets of 5 bytes or fewer are stored whole until more data
								// arrives.
								_tempRFBuffer.add(rfPacket);
								break;
							}
							sendRf(rfPacket);
							break;
						}
		                
		                // NT and BB payloads both go unchanged to handleReceived under the same
		                // lock.
		                case GET_DATA_FOR_NTPACKET: {
		        			_global = ep.data;
				            
		        			int nReceive = _global.length;
		        			Log2.log(3, true, TAG, "GetDataForBBBCNotification::nReceive = " + nReceive);
		        			
		        			sendBbbc(_global);
		        			break;
		                }

						case GET_DATA_FOR_SDCARDPACKET: {
							_global = ep.data;

							int nReceive = _global.length;
							Log2.log(3, true, TAG, "GetDataForBB::nReceive = " + nReceive);

							synchronized (bbLock) {
								owner.mSerial.analyzeSD(_global);
							}
							break;
						}
	
						case GET_DATA_FOR_BBNOTIFICATION: {
							_global = ep.data;
	
					        int nReceive = _global.length;
					        Log2.log(3, true, TAG, "GetDataForBBNotification::nReceive = " + nReceive);
	
					        // Byte 5 picks the kind of notification and bytes 6 and 7 the detail.
					        // Payloads of 8 bytes or fewer are ignored.
					        if (nReceive > 8) {					//Inform packet
	
					        		// For press and release, bytes 6 and 7 choose between the indy
					        		// handlers, the session, and the new-trigger handlers.
					        		if(_global[5]==0)			//Trigger
					        		{
										if(_global[6]==0x0 && _global[7]==0x0){
											if (owner.mSerial != null) {
												owner.mSerial.indyPress();
											}
										}
										else if(_global[6]==0x1 && _global[7]==0x0){
											if (owner.mSerial != null && owner.mSerial.session != null) {
												owner.mSerial.session.press();
											}
										}
										else if(_global[6]==0x2 && _global[7]==0x0){
							        		if (owner.mSerial != null) {
							        			if (owner.mSerial.session != null) {
							        				owner.mSerial.newTriggerPress();
							        			}
							        		}
										}
					        		}
					        		else if(_global[5]==1)	//Trigger Release
					        		{
										if(_global[6]==0x00 && _global[7]==0x00){
											if (owner.mSerial != null) {
												owner.mSerial.indyRelease();
											}
										}
										else if(_global[6]==0x1 && _global[7]==0x0){
											if (owner.mSerial != null && owner.mSerial.session != null) {
												owner.mSerial.session.setPressed(false);
											}
										}
										else if(_global[6]==0x2 && _global[7]==0x0){
							        		if (owner.mSerial != null) {
							        			if (owner.mSerial.session != null) {
							        				owner.mSerial.newTriggerRelease();
							        			}
							        		}
										}
					        		}
					        		else if (_global[5] == 2) {		//Battery
					        			// The byte is signed, so values above 127 arrive negative
					        			// and also pass the test of 7 or below.
					        			byte battery = _global[6];
					        			
					        			if (owner.mSerial != null) {
					        				owner.mSerial.batteryChanged(_global[6]);
					        			}
					        			
					        			// At 7 or below, and only while the serial state is 2,
					        			// message code 2 is posted to the serial handler.
					        			if (battery <= 7) {											
						        			if (owner.mSerial != null) {
							        			if (owner.mSerial.getState() == 2) {
								        			if (owner.mSerial != null) {
								        				owner.mSerial.serialHandler.obtainMessage(2, 0, 0).sendToTarget();
								            		}
							        			}
						        			}
					        			}
					        		}
					        		else if (_global[5] == 3) {					//Mode
					        				if (_global[6] == 0x0) {
					        					if (owner.mSerial != null) {
					        						owner.mSerial.releaseBarcode(true);
					        						owner.mSerial.modeChanged(0);
					        					}
					        				}
					        				if (_global[6] == 0x1){
					        					if (owner.mSerial != null) {
					        						owner.mSerial.modeChanged(1);
					        					}
					        				}
					        		} 
					        		else if(_global[5]==5){		//Inventory state
					        			Log2.log(3, true, TAG, "receive INV_STATE");
					        			// Clearing here also empties the queue being walked.
					        			// Iteration continues over the list's snapshot, and the
					        			// later remove of this entry finds nothing.
					        			owner.clearCollections();
					        			if (owner.mSerial != null) {
					        				owner.mSerial.sledInventoryStateChanged(_global[6]);
					        			}
					        		}
					        		else if(_global[5]==7){		//Inform overflow
					        			// Byte 6 value 0 arms the abort skip and 1 disarms it;
					        			// other values change nothing.
					        			if (_global[6] == 0) {
											Log2.log(3, true, TAG, "receive INV_OVERFLOW::ignore abort ");
											setIgnoreAbort(true);
					        			}
					        			if (_global[6] == 1) {
											Log2.log(3, true, TAG, "receive INV_OVERFLOW::don't ignore abort ");
											setIgnoreAbort(false);
					        			}
					        		}
					        		else if(_global[5]==11){
					        			
					        		}
					        		else if(_global[5]==8){				//resend ack
					        			
				        				Log2.log(3, true, TAG, "receive RE_ACK");
				        				// Asks the serial layer to send its most recent ack again.
				        				owner.mSerial.writeLatestAck();
				        			}
				        			
					        }
							break;
						}
	
						case GET_DATA_FOR_BBPACKET: {
							_global = ep.data;

							int nRead = _global.length;
							Log2.log(3, true, TAG, "GetDataForBBBC::nReceive = " + nRead);
							
							sendBbbc(_global);
							break;
						}

	                    default:
	                        break;
	                }
                
                    // Removal matches this exact entry, since AnalyzedPacket does not override
                    // equals.
                    queue.remove(ep);
                }
            }
        }
    }

	/**
	 * Passes Handler messages to the analyzer, with what as the packet type and obj as the data. A
	 * null obj is ignored by enqueue, and an obj that is not a byte array throws
	 * ClassCastException.
	 */
	public final void dispatchMessage(Message msg) {
		if (msg == null) {
			return;
		}
		
		if (mPacketAnalyzer != null) {
			mPacketAnalyzer.enqueue(msg.what, (byte[])msg.obj);
		}
	}

    /**
     * Holds its InventoryControl weakly, so a pending message does not keep the instance alive;
     * once it is collected, messages are dropped. The no-argument Handler constructor binds it to
     * the Looper of the constructing thread.
     */
    static final class ReceiveHandler extends Handler {
    	private WeakReference<InventoryControl> ref;
    	
    	public ReceiveHandler(InventoryControl owner) {
    		ref = new WeakReference<InventoryControl>(owner);
    	}
    	
    	@Override
    	public final void handleMessage(Message msg) {
    		InventoryControl owner = ref.get();
    		if (owner != null) {
    			owner.dispatchMessage(msg);
    		}
    	}
    }
    
    protected static void stopBattTimer() {
        Log2.log(3, true, TAG, "stopBattTimer");
	}
}
