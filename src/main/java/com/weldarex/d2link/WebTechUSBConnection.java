/*
 * Talks to a USB serial adapter through an already opened connection: the constructor configures
 * the line with control transfers and picks the bulk endpoints, then execCommands queues text
 * commands for a background worker. The worker sends each command ending in a carriage return and
 * reads until a read times out. It extracts the reply line and passes commands and replies,
 * matched by index, to the listener on the worker's own thread. isBusy allows one batch at a time:
 * a call while busy returns false and queues nothing. close releases the interface and drops the
 * connection and endpoints.
 */
package com.weldarex.d2link;

import android.annotation.SuppressLint;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.weldarex.d2link.interfaces.USBResultListener;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class WebTechUSBConnection {
	
	private boolean _isConnected = false;
	private ArrayList<String> _wtCommands = new ArrayList<String>();
	private int ControlLines;
	
	public static final int BREAK_OFF = 0x0;

    public static final int PARITY_NONE = 0x0;
    public static final int PARITY_ODD = 0x1;
    public static final int PARITY_EVEN = 0x2;
    
    public static final int GET_LINE_REQUEST_TYPE = 0xa1;
    public static final int GET_LINE_REQUEST = 0x21;

    public static final int VENDOR_WRITE_REQUEST_TYPE = 0x40;
    public static final int VENDOR_WRITE_REQUEST = 0x01;

    public static final int CR = 13;
    public static final int VENDOR_READ_REQUEST_TYPE = 0xc0;
    public static final int VENDOR_READ_REQUEST = 0x01;

    public static final int SET_LINE_REQUEST_TYPE = 0x21;
    public static final int SET_LINE_REQUEST = 0x20;
    
    public static final int SET_CONTROL_REQUEST_TYPE = 0x21;
    public static final int SET_CONTROL_REQUEST = 0x22;
    public static final int BREAK_REQUEST_TYPE = 0x21;
    public static final int BREAK_REQUEST = 0x23;
    public static final int CONTROL_DTR = 0x01;
    public static final int CONTROL_RTS = 0x02;

    public static final int UART_CTS = 0x80;
    public static final int UART_DSR = 0x02;
    public static final int UART_RING = 0x08;
    public static final int UART_DCD = 0x01;
    
    /**
     * Seven-byte buffer sent by setPort, which overwrites every byte before sending.
     */
    private byte PortSetting[] = { (byte) 0x80, (byte) 37, 0x00, 0x00, 0x00,
			0x00, 8 };
    
    private int PacketSizeIn = 64;
    private UsbDeviceConnection _deviceConnection;
    private UsbEndpoint _endpointOut, _endpointIn;
    private UsbInterface _deviceInterface;
    private USBResultListener _listener;
    /**
     * Milliseconds allowed for each control and bulk transfer; also the silence that ends a reply
     * read.
     */
    private static final int TRANSFER_TIME_OUT = 100;
    
	public boolean IsConnected(){
		return _isConnected;
	}
	
	/**
	 * volatile so IsBusy, execCommands and the worker thread see each other's writes.
	 */
	private volatile boolean isBusy = false;
	
	public boolean IsBusy(){
		return isBusy;
	}
    
	/**
	 * Packs the baud rate low byte first into bytes 0-3 (9600 = 0x2580 gives 0x80, 0x25, 0, 0) and
	 * maps one stop bit to 0 and any other count to 2. It needs _deviceConnection already set,
	 * which is why the constructor assigns it before calling.
	 */
	private void setPort(int baudRate, int dataBits, int parity, int stopBits, int flowControl)
    {
        PortSetting[0] = (byte)(baudRate & 0xFF);
        PortSetting[1] = (byte)((baudRate >> 8) & 0xFF);
        PortSetting[2] = (byte)((baudRate >> 16) & 0xFF);
        PortSetting[3] = (byte)((baudRate >> 24) & 0xFF);
        PortSetting[4] = (byte)(stopBits == 1 ? 0 : 2);
        PortSetting[5] = (byte)parity;
        PortSetting[6] = (byte)dataBits;

        _deviceConnection.controlTransfer(SET_LINE_REQUEST_TYPE,
        		SET_LINE_REQUEST,
                0,
                0,
                PortSetting,
                PortSetting.length,
                TRANSFER_TIME_OUT);

        // flowControl 0 raises both RTS and DTR; any other value lowers them.
        setRTS((flowControl == 0));
        setDTR((flowControl == 0));
        
    }
	
	public boolean writeDone = false;
	
	/**
	 * Setup failures are caught, so an adapter lacking a bulk endpoint in a direction yields an
	 * object with that endpoint null.
	 */
	public WebTechUSBConnection(UsbDeviceConnection deviceConnection, UsbInterface intf, USBResultListener listener){
		
		_listener = listener;
		
		_deviceConnection = deviceConnection;
		
		_deviceInterface = intf;
		
		try{
			setPort(9600, 8, PARITY_NONE, 1, 0);
	
			// Loop through device interface until we find the bulk in and out endpoints
			for(int j = 0; j < intf.getEndpointCount(); j++){
				// Keeps the first bulk OUT and first bulk IN endpoint and stops scanning once both
				// are found.
				if(_endpointIn == null || _endpointOut == null){
					UsbEndpoint currentEndpoint = intf.getEndpoint(j);
					if((currentEndpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)){
						continue;
					}				
					if (currentEndpoint.getDirection() == UsbConstants.USB_DIR_OUT){
						_endpointOut = currentEndpoint;
					}else if (currentEndpoint.getDirection() == UsbConstants.USB_DIR_IN){
						_endpointIn = currentEndpoint;						
						// Sizes the read buffer in getCMDData; 64 stays if no bulk IN endpoint
						// exists.
						PacketSizeIn = _endpointIn.getMaxPacketSize();					
					}
				}else{
					break;
				}
			}
		}catch(Exception ex){}
		
	}


	/**
	 * ControlLines is the current DTR/RTS bitmask; a bit is added or removed only when its state
	 * differs, so += and -= never carry into the other bit. The whole mask is sent, so changing
	 * DTR keeps RTS as it was.
	 */
	private void setDTR(boolean dtr)
    {
        if(dtr && (ControlLines & CONTROL_DTR) != CONTROL_DTR)
            ControlLines += CONTROL_DTR;
        if(!dtr && (ControlLines & CONTROL_DTR) == CONTROL_DTR)
            ControlLines -= CONTROL_DTR;

        _deviceConnection.controlTransfer(SET_CONTROL_REQUEST_TYPE,
        		SET_CONTROL_REQUEST,
                ControlLines,
                0,
                null,
                0,
                TRANSFER_TIME_OUT);

    }
	
	/**
	 * Mirror of setDTR for the RTS bit.
	 */
	private void setRTS(boolean rts)
    {
		if (rts && (ControlLines & CONTROL_RTS) != CONTROL_RTS) {
            ControlLines += CONTROL_RTS;
		}
        if(!rts && (ControlLines & CONTROL_RTS) == CONTROL_RTS)
            ControlLines -= CONTROL_RTS;

        _deviceConnection.controlTransfer(SET_CONTROL_REQUEST_TYPE,
        		SET_CONTROL_REQUEST,
                ControlLines,
                0,
                null,
                0,
                TRANSFER_TIME_OUT);

    }
	
	/**
	 * Synchronized so two callers cannot both see isBusy false and start two workers.
	 */
	public synchronized boolean execCommands(String[] wtCommands){

		if(!isBusy){
			
			for(String cmd : wtCommands){
				_wtCommands.add(cmd);
			}
			// Set here, not only in the worker, so a second call before it starts is refused.
			isBusy = true;
			
			Thread processWTCommands = new Thread(new cmdThread());
			processWTCommands.start();
			
			return true;
		}
		return false;
		
	}
	/**
	 * run is synchronized on the runnable, a different monitor from execCommands; isBusy is what
	 * keeps batches from overlapping.
	 */
	public class cmdThread implements Runnable
	{
		@Override
		public synchronized void run()
		{
			try{
				String[] commands = null;
				String[] response = null;
				
				// Snapshot and clear the queue so the batch is fixed; with an empty queue the
				// listener gets null for both arrays.
				int commandCount = _wtCommands.size();
				ArrayList<String> responses = new ArrayList<String>();
				
				isBusy = true;
				
				if(commandCount > 0){
					
					commands = _wtCommands.toArray(new String[commandCount]);
					
					_wtCommands.clear();
					
					for(int i = 0; i < commandCount; i++){
						responses.add(getCMDData(commands[i]));						
					}
					
					response = responses.toArray(new String[commandCount]);
					
				}
				
				_listener.onUSBResult(commands, response);
				
			}catch(Exception ex){				
			}finally{
				// Cleared even when a command or the listener throws, so later execCommands calls
				// are accepted again.
				isBusy = false;
			}
		}
		
		/**
		 * Sent before every command write in getCMDData.
		 */
		private void resetConnection(){
			_deviceConnection.controlTransfer(0x21, 0, 0, 0, null, 0, 0);
			_deviceConnection.controlTransfer(0x21, 0, 1, 0, null, 0, 0);
            _deviceConnection.controlTransfer(0x21, 0, 2, 0, null, 0, 0);
		}
		
		private synchronized String getCMDData(String wtcmd){
	
			String retString = "";
			try {
				byte[] byteArray = null;
				String command = wtcmd + (char) CR;
				
				resetConnection();
				
				// A negative result marks the link disconnected; the flag is refreshed on every
				// command and no read happens while it is false.
				_isConnected = _deviceConnection.bulkTransfer(_endpointOut, command.getBytes(), command.length(), TRANSFER_TIME_OUT) > -1;

				if(_isConnected){
					int bytesIn;
					StringBuffer sb = new StringBuffer();
					byteArray = new byte[PacketSizeIn];				
										
					// read until the transfer times out
					do{					
						// Reads until a call returns negative, which happens once nothing arrives
						// within TRANSFER_TIME_OUT. Zero bytes and negative ones (signed values
						// above 127) are dropped.
						bytesIn = _deviceConnection.bulkTransfer(_endpointIn, byteArray, PacketSizeIn, TRANSFER_TIME_OUT);						
						for(int j = 0; j < bytesIn; j++){							
							if(byteArray[j] > 0){
								sb.append((char)byteArray[j]);
							}							
						}
						
					}while(bytesIn > -1);
					
					retString = sb.toString();					
					
					// the answer is the line after the echoed command
					String[] lines = retString.split("\r\n");	
					// With fewer than three lines the last is taken, e.g. "in 1\r\non" gives "on".
					// Otherwise the line after the first one containing the command is taken, e.g.
					// "in 1\r\non\r\n>" gives "on"; if the command appears only on the last line
					// or nowhere, the whole raw text is returned.
					if(lines.length < 3){
						retString = lines[lines.length - 1];
					}else{										
						for(int i = 0; i < lines.length; i++){
							if(lines[i].indexOf(wtcmd) > -1 && i < lines.length - 1){
								retString = lines[i + 1];
								break;
							}
						}
					}
				}				
			} catch (Exception ex) {
				// The exception is logged and whatever retString held is returned, empty if the
				// read never finished.
				D2LinkService._sqlMgr.addLog("getCMDData", ex);
			}
			
			return retString;

		}
	}
	
	/**
	 * The null check makes a second call do nothing.
	 */
	public void close(){
		
		if(_deviceConnection != null){
			_deviceConnection.releaseInterface(_deviceInterface);
			_deviceConnection.close();
			_deviceConnection = null;
			_endpointIn = null;
			_endpointOut = null;
		}
		
	}

	
}
