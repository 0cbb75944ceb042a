/*
 * Opens an RFCOMM serial-port socket to one Bluetooth device on a background thread, then runs a
 * single exchange over it. For a device whose name contains "GPS", the exchange reads lines until
 * an RMC or GGA sentence arrives and hands the parsed location to the service; for any other
 * device it writes the shared input string. connect() reports a BLUETOOTH_* code to the listener
 * and starts a ConnectedIO worker. The worker closes its streams and calls disconnect() when done,
 * so every exchange needs another connect(). The _hasConnection flag, the socket and the worker's
 * busy state are shared by the caller, the connect thread and the worker.
 */
package com.weldarex.d2link;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.location.Location;
import android.location.LocationManager;

import com.weldarex.d2link.interfaces.BluetoothResultListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothSPPConnection
{
    public static final int GPS = 0;
    public static final int PRINTER = (GPS + 1);

    /**
     * The standard Serial Port Profile service UUID, which createRfcommSocketToServiceRecord uses
     * to find the device's serial channel.
     */
    private static final UUID SPP_UUID = UUID.fromString
            ("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * How long the connect thread sleeps, in milliseconds, when a failed connect finds the device
     * still bonding; this delays the BLUETOOTH_NOTPAIRED result by 10 seconds.
     */
    private final long PAIRING_WAIT_TIME = 10000;
    /**
     * Static, so setInterval changes it for every instance; the default is 5000.
     */
    protected static long _interval = 5000;

    private BluetoothSocket _btSocket;

    private BluetoothDevice _device;
    private BluetoothResultListener _listener;

    private ConnectedIO _connectedIo;
    private boolean _hasConnection = false;
    /**
     * Result code handed to the listener at the end of each connect attempt, reset to
     * BLUETOOTH_DEFAULT when the attempt starts.
     */
    private int retval = 0;

    /**
     * Static, so each new instance replaces the string that every worker in write mode sends.
     */
    public static String _inputString;

    public static final int STATE_DISCOVERY_NONE = 0;
    public static final int STATE_DISCOVERY_DISCOVERING = STATE_DISCOVERY_NONE + 1;
    public static final int STATE_DISCOVERY_DONE = STATE_DISCOVERY_NONE + 2;

    /**
     * Result codes passed to onBluetoothResult: 0 for success, 1 when the device is still pairing,
     * 2 when connecting failed, and 3 when a previous exchange is still running.
     */
    public static final int BLUETOOTH_DEFAULT = 0;
    public static final int BLUETOOTH_NOTPAIRED = BLUETOOTH_DEFAULT + 1;
    public static final int BLUETOOTH_NOTFOUND = BLUETOOTH_DEFAULT + 2;
    public static final int BLUETOOTH_BUSY = BLUETOOTH_DEFAULT + 3;

    public static final String BT_DISCOVERING = "Discovering Bluetooth devices...";

    public static final String MESSAGE_BLUETOOTH_DISCOVERING = "Discovering Bluetooth devices...";
    public static final String MESSAGE_BLUETOOTH_PAIRING = "Please pair with Bluetooth device";
    public static final String MESSAGE_BLUETOOTH_NOTFOUND = "Bluetooth device is not found";
    public static final String MESSAGE_BLUETOOTH_READING = "Reading data from Bluetooth device";


    /**
     * Only stores its arguments; no socket is opened until connect().
     */
    public BluetoothSPPConnection(BluetoothDevice device, String inputString, BluetoothResultListener listener) throws Exception
    {
        _device = device;
        _inputString = inputString;
        _listener = listener;

        retval = BLUETOOTH_DEFAULT;
    }

    public boolean hasConnection()
    {
        return _hasConnection;
    }

    public void setHasConnection(boolean value)
    {
        _hasConnection = value;
    }

    public void setInterval(long interval)
    {
        _interval = interval;
    }

    /**
     * Checks only that a socket object exists, not that it is connected; disconnect() sets it back
     * to null after closing.
     */
    public boolean IsConnected()
    {
        return _btSocket != null;
    }

    /**
     * The lock only covers starting the thread; the connecting and the listener callback both
     * happen on that new thread, not the caller's.
     */
    public synchronized void connect()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    retval = BLUETOOTH_DEFAULT;

                    // A worker still running from the last exchange means the socket is in use, so
                    // the attempt ends with BLUETOOTH_BUSY. The finally block still reports it,
                    // and no new worker is made because _connectedIo is still set.
                    if (_hasConnection && _connectedIo != null && _connectedIo.isBusy())
                    {
                        retval = BLUETOOTH_BUSY;
                        return;
                    }

                    // Clearing the old worker lets the finally block start a fresh one for the new
                    // socket.
                    _connectedIo = null;
                    _btSocket = _device.createRfcommSocketToServiceRecord(SPP_UUID);
                    // Blocks until the device accepts or the attempt fails with an exception.
                    _btSocket.connect();
                    _hasConnection = true;
                }
                catch (Exception connectException)
                {
                    _hasConnection = false;
                    retval = BLUETOOTH_NOTFOUND;

                    if (_device != null)
                    {
                        // A connect that fails while bonding is in progress is reported as
                        // BLUETOOTH_NOTPAIRED instead of BLUETOOTH_NOTFOUND, after giving the user
                        // time to finish pairing.
                        if (_device.getBondState() == BluetoothDevice.BOND_BONDING)
                        {
                            retval = BLUETOOTH_NOTPAIRED;
                            try{Thread.sleep(PAIRING_WAIT_TIME);}catch(Exception e){}
                        }
                    }

                    if (D2LinkService.debugging)
                        D2LinkService._sqlMgr.addLog("Error while connecting to socket", connectException);

                    return;
                }
                finally
                {
                    // Runs on success and on failure: a worker is started whenever no worker is
                    // set and a socket object exists. A device name containing "GPS" selects read
                    // mode; any other name, or a null name, selects write mode.
                    if (_connectedIo == null && _btSocket != null)
                    {
                        _connectedIo = new ConnectedIO(_btSocket, _device.getName() != null && _device.getName().contains("GPS"));
                        _connectedIo.start();
                    }

                    // Every path through run, including the busy return, ends here with exactly
                    // one callback.
                    _listener.onBluetoothResult(retval);
                }
            }
        }).start();
    }

    public synchronized void disconnect()
    {
        if (_btSocket != null)
        {
            try
            {
                // The socket field is cleared only if close succeeds.
                _btSocket.close();
                _btSocket = null;
            }
            catch (Exception closeException)
            {
                if (D2LinkService.debugging)
                    D2LinkService._sqlMgr.addLog("Error while closing socket", closeException);
            }
        }
    }

    /**
     * Worker thread that does one read or one write over the socket streams and then tears down
     * the connection.
     */
    class ConnectedIO extends Thread
    {
        /**
         * Milliseconds read() may go without any available byte before it fails.
         */
        private final long READ_TIMEOUT = 6000;
        private final BluetoothSocket _socket;
        private final InputStream _in;
        private final OutputStream _out;

        private boolean _readOrWrite = true;
        private boolean _isBusy = false;

        public ConnectedIO(BluetoothSocket socket, boolean readOrWrite)
        {
            _socket = socket;
            _readOrWrite = readOrWrite;

            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // If getting the streams fails, both stay null and the first read or write throws,
            // which run() catches.
            try
            {
                tmpIn = _socket.getInputStream();
                tmpOut = _socket.getOutputStream();
            }
            catch (IOException e)
            {
                if (D2LinkService.debugging)
                    D2LinkService._sqlMgr.addLog("Error while getting socket streams", e);
            }

            _in = tmpIn;
            _out = tmpOut;
        }

        @Override
        public synchronized void run()
        {
            String line = "";

            try
            {
                _isBusy = true;

                if (_readOrWrite)
                {
                    if (!_hasConnection)
                        throw new Exception("No Bluetooth connection.");

                    line = read();

                    // Skip lines until an RMC or GGA sentence arrives
                    while (_hasConnection && line.indexOf(NMEAParser.GPRMC) < 0 && line.indexOf(NMEAParser.GPGGA) < 0 )
                    {
                        line = read();

                        if (D2LinkService.debugging)
                            D2LinkService._sqlMgr.addLog(line, null);
                    }

                    // An empty line, as when the stream ends at once, produces no location.
                    if (line.length() > 0)
                    {
                        Location gp = new Location(LocationManager.GPS_PROVIDER);
                        NMEAParser.SetGPS(line, gp);

                        // The listener must be a D2LinkService; any other listener makes the cast
                        // throw, which run() catches and treats as a lost connection.
                        if (_listener != null)
                            ((D2LinkService)_listener).updateLocation(gp, null);
                    }
                }
                else
                    write(_inputString.getBytes());
            }
            catch (Exception connectException)
            {
                // A timeout, a read or write error or a failed cast clears _hasConnection; the
                // finally block still closes the streams and socket.
                _hasConnection = false;
                return;
            }
            finally
            {
                // close() ends with disconnect(), so the next exchange needs a new connect(). The
                // worker stays busy until then, so a new connect() cannot open a socket that
                // disconnect() would close.
                close();
                _isBusy = false;
            }
        }

        /**
         * Polls available() in a busy loop and appends one byte at a time until a carriage return
         * or end of stream. lastReadTime resets on every byte, so the 6-second limit counts idle
         * time, not total time.
         */
        public String read() throws Exception
        {
            StringBuffer sb = new StringBuffer();
            long lastReadTime = System.currentTimeMillis();
            int ib;

            try
            {
                while (true)
                {
                    if (_in.available() > 0)
                    {
                        lastReadTime = System.currentTimeMillis();

                        ib = _in.read();
                        if (ib == -1)
                            break;

                        sb.append((char)ib);

                        if (ib == '\r')
                            break;
                    }
                    else
                    {
                        if ((System.currentTimeMillis() - lastReadTime) >= READ_TIMEOUT)
                            throw new Exception("Bluetooth read time out.");
                    }
                }
            }
            catch (Exception e)
            {
                // Wraps both the timeout and stream errors with a "[read]: " prefix.
                throw new Exception("[read]: " + e);
            }

            // trim() drops the ending '\r' and the '\n' left over from the previous line's CRLF,
            // so "\n$GPRMC,...\r" becomes "$GPRMC,...".
            return sb.toString().trim();
        }

        public void write(byte[] buffer) throws Exception
        {
            try
            {
                _out.write(buffer);
                _out.flush();
                // Pauses 100 ms after flushing, before run() closes the streams and socket.
                Thread.sleep(100);
            }
            catch (Exception e)
            {
                throw new Exception("[write]: " + e);
            }
        }

        /**
         * The nested finally blocks make disconnect() run even if closing either stream throws.
         */
        public void close()
        {
            try
            {
                if (_in != null)
                    _in.close();
            }
            catch (IOException e)
            {
                if (D2LinkService.debugging)
                    D2LinkService._sqlMgr.addLog("Error while closing input stream", e);
            }
            finally
            {
                try
                {
                    if (_out != null)
                        _out.close();
                }
                catch (IOException e)
                {
                    if (D2LinkService.debugging)
                        D2LinkService._sqlMgr.addLog("Error while closing output streams", e);
                }
                finally
                {
                    disconnect();
                }
            }
        }

        public boolean isBusy()
        {
            return _isBusy;
        }
    }
}
