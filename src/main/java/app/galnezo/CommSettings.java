/*
 * Holds a device's communication settings (mail servers, cellular APN, IP network, location and
 * daily schedule times) and converts them to and from device packets. parseResponse fills fields
 * from a response Message2 chosen by packet id, and buildPacket turns the current fields into an
 * int array of byte values for an outgoing packet id. Setters change the fields between the two
 * steps. The AL820_ETH model uses IP network fields where other models use APN text, so the device
 * passed to the constructor decides which layout packets 15, 16, 17 and 18 take.
 */
package app.galnezo;

import device.link.BufferWriter;
import app.device.AlphaModel;
import java.net.Inet4Address;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class CommSettings
{
    private String location;
    private boolean enabled;
    private double longitude;
    private double latitude;
    private String apn;
    private String apnUser;
    private String apnPassword;
    private String pin;
    /**
     * Starts at -1 until setApn or response 3 sets it, and is written unchanged at offset 68 of
     * packet 4.
     */
    private int gsmBand = -1;
    private int timezoneOffset;

    private String smtpServer;
    private int smtpPort;
    private boolean smtpTls;
    private String smtpUser;
    private String smtpPassword;
    private String smtpFrom;
    private String smtpTo;

    private String pop3Server;
    private int pop3Port;
    private String pop3User;
    private String pop3Password;
    private int correlationTime;
    private int startPrepare;
    private int startReadout;
    private int readDailyMail;

    private boolean dhcp;
    private Inet4Address ip;
    private Inet4Address netmask;
    private Inet4Address defaultRouter;
    private Inet4Address dns;

    private int loggerNumber;
    private AlphaModel device;

    /**
     * The four schedule times start at 3000 until a response or setter replaces them. Device must
     * not be null, because describe calls getDisplayName on it.
     */
    public CommSettings(int alphaNumber, AlphaModel device)
    {
        this.loggerNumber = alphaNumber;
        this.device = device;
        readDailyMail = 3000;
        startReadout = 3000;
        startPrepare = 3000;
        correlationTime = 3000;
    }

    /**
     * Each describe helper prints unset strings and addresses as the text null, so unset values
     * still show up in the output.
     */
    private String describeSmtp() {
        return  "smtpServer:" + (smtpServer == null ? "null" : smtpServer) +
                " ,smtpPort:" + smtpPort +
                " ,smtpUserId:" + (smtpUser == null ? "null" : smtpUser) +
                " ,smtpPassword:" + (smtpPassword == null ? "null" : smtpPassword) +
                " ,smtpTo:" + (smtpTo == null ? "null" : smtpTo) +
                " ,smtpFrom:" + (smtpFrom  == null ? "null" : smtpFrom);
    }

    private String describeDhcp() {
        return "dhcp:" + dhcp   +
                " ,ip:" + (ip  == null ? "null" : ip.getHostAddress()) +
                " ,netmask:" + (netmask  == null ? "null" : netmask.getHostAddress()) +
                " ,defaultRouter:" + (defaultRouter == null ? "null" : defaultRouter.getHostAddress()) +
                " ,dns:" + (dns  == null ? "null" : dns.getHostAddress());
   }

    private String describeApn() {
        return  "apn:" + (apn == null ? "null" : apn) +
                " ,pin:" + (pin == null ? "null" : pin) +
                " ,gsmBand:" + gsmBand +
                " ,apnUserId:" + (apnUser == null ? "null" : apnUser) +
                " ,apnPassword:" + (apnPassword == null ? "null" : apnPassword);
    }

    private String describeTimes() {
        return
                "timezoneOffset_min:" + timezoneOffset +
                " ,readDailyMail_dayMin:" + readDailyMail +
                " ,startReadout_dayMin:" + startReadout +
                " ,startPrepare_dayMin:" + startPrepare +
                " ,correlationTime_dayMin:" + correlationTime;
    }
    private String describePop3(){
        return   "pop3Server:" + (pop3Server == null ? "null" : pop3Server) +
                " ,pop3Port:" + pop3Port +
                " ,pop3UserId:" + (pop3User == null ? "null" : pop3User) +
                " ,pop3Password:" + (pop3Password == null ? "null" : pop3Password);
    }

    /**
     * Builds one header line and then one line each for SMTP, POP3, APN, network and schedule
     * settings, in that order.
     */
    public String describe()
    {

        return (loggerNumber + "(" + device.getDisplayName() + ") communication settings ") + "\n" +
                describeSmtp() + "\n" +
                describePop3() + "\n" +
                describeApn() + "\n" +
                describeDhcp() + "\n" +
                describeTimes();
    }

    public void setCorrelationTime(int correlationTime) {
        this.correlationTime = correlationTime;
    }

    /**
     * These fields are sent only by packet 16, and only for the AL820_ETH model.
     */
    public void setNetwork(boolean dhcp, Inet4Address ip, Inet4Address netmask,
                           Inet4Address defaultRouter, Inet4Address dns)
    {
        this.dhcp = dhcp;
        this.ip = ip;
        this.netmask = netmask;
        this.defaultRouter = defaultRouter;
        this.dns = dns;
    }

    /**
     * The apn is sent in packet 16 on models other than AL820_ETH. The user and password are sent
     * in packet 18.
     */
    public void setApn(String pin, int gsmBand, String apn, String apnUser, String apnPassword)
    {
        this.pin = pin;
        this.gsmBand = gsmBand;
        this.apn = apn;
        this.apnUser = apnUser;
        this.apnPassword = apnPassword;
    }

    public void setPop3(String pop3Server, int pop3Port, String pop3User, String pop3Password)
    {
        this.pop3Server = pop3Server;
        this.pop3Port = pop3Port;
        this.pop3User = pop3User;
        this.pop3Password = pop3Password;
    }

    public void setLocation(String location)
    {
        this.location = location;
    }

    public void setReadDailyMail(int readDailyMail) {
        this.readDailyMail = readDailyMail;
    }

    /**
     * Ignores any response with a nonzero status. An id not listed below leaves every field
     * unchanged. Each response fills only its own group of fields, so a full picture needs one
     * response per group.
     */
    public void parseResponse(int packetId, Message2 message)
    {
        if (message.status != 0) return;
        switch (packetId)
        {
            case 21:
                smtpFrom = message.readString(0, 32);
                smtpTo = message.readString(32, 32);
                break;
            case 17:
                // On AL820_ETH this response is skipped, so apnUser and apnPassword keep their
                // earlier values.
                if (device == AlphaModel.AL820_ETH) break;
                apnUser = message.readString(0, 32);
                apnPassword = message.readString(32, 32);
                break;
            case 19:
                smtpServer = message.readString(0, 42);
                // The port's low byte is in byte 42, and its bits 8 to 14 are in the upper seven
                // bits of byte 43. For example, byte 42 = 75 and byte 43 = 4 give 75 + 4 * 128 =
                // 587.
                smtpPort = message.readUInt8(42) + (message.readUInt8(43) & 0xfe) * 0x80;
                // Bit 0 of byte 43 is the TLS flag, so it does not disturb the port bits.
                smtpTls = (message.readUInt8(43) & 0x01) == 1;
                smtpUser = message.readString(44, 32);
                smtpPassword = message.readString(76, 32);
                break;
            case 3:
                // These offsets match the ones buildPacket writes for packet 4, including
                // timezoneOffset at 80, which is written there as 72 + 8.
                pin = message.readString(48, 4);
                startReadout = message.readUInt16(60);
                readDailyMail = message.readUInt16(62);
                startPrepare = message.readUInt16(64);
                gsmBand = message.readUInt16(68);
                correlationTime = message.readUInt16(70);
                timezoneOffset = message.readInt16(80);
                break;
            case 15:
                // The same packet id carries binary IPv4 settings on AL820_ETH and a text command
                // on other models.
                if (device == AlphaModel.AL820_ETH)
                {
                    dhcp = (message.readUInt8(0) != 0);
                    ip = message.readIpv4(2);
                    netmask = message.readIpv4(6);
                    defaultRouter= message.readIpv4(10);
                    dns = message.readIpv4(14);

                }
                else
                {
                    String result = message.readString(0, 82);
                    // the APN starts right after the 17 character command prefix and ends at the next quote
                    apn = result.substring(17, result.indexOf("\"", 17));
                }
                break;
            case 28:
                pop3Server = message.readString(0, 42);
                pop3Port = message.readUInt16(42);
                pop3User = message.readString(44, 32);
                pop3Password = message.readString(76, 32);
                break;
            case 30:
                latitude = message.readFixedPoint(0);
                longitude = message.readFixedPoint(4);
                location = message.readString(8, 52);
                break;

        }
    }

    public void setSmtp(String smtpServer, int smtpPort, boolean smtpTls, String smtpUser, String smtpPassword,  String smtpFrom, String smtpTo)
    {
        this.smtpServer = smtpServer;
        this.smtpPort = smtpPort;
        this.smtpTls = smtpTls;
        this.smtpUser = smtpUser;
        this.smtpPassword = smtpPassword;
        this.smtpFrom = smtpFrom;
        this.smtpTo = smtpTo;
    }

    public void setStartPrepare(int startPrepare) {
        this.startPrepare = startPrepare;
    }

    public void setStartReadout(int startReadout) {
        this.startReadout = startReadout;
    }

    public void setTimezoneOffset(int timezoneOffset) {
        this.timezoneOffset = timezoneOffset;
    }


    /**
     * Fills four slots starting at offset with the address bytes in network order, as returned by
     * getAddress. A null address writes four zeros.
     */
    void writeAddress(int[] values, int offset, Inet4Address ip)
    {
        if (ip == null)
        {
            for (int i = offset; i < offset + 4; i++)
            {
                values[i] = 0;
            }
            return;
        }
        byte[] ipAb = ip.getAddress();
        for (int i = 0; i < 4; i++)
        {
            values[i + offset] = ipAb[i];
        }
    }

    public int getLoggerNumber()
    {
        return this.loggerNumber;
    }


    public AlphaModel getDevice() {
        return device;
    }

    public String getApn() {
        return apn;
    }

    public String getApnPassword() {
        return apnPassword;
    }

    public String getApnUser() {
        return apnUser;
    }

    public int getCorrelationTime() {
        return correlationTime;
    }

    public int getGsmBand() {
        return gsmBand;
    }

    /**
     * Returns null for any packet id not handled here, so callers must check the result. The array
     * length depends on the id. For ids 4, 16, 18, 20, 22 and 29, the layout matches the response
     * id one lower that parseResponse reads.
     */
    public int[] buildPacket(int packetFlag)
    {
        int[] sendPack = null;
        switch (packetFlag)
        {
            case 4:
                // 84 slots. The fixed values at 52 to 58, 66 and 72 to 79 are sent as they are,
                // whatever the fields hold.
                sendPack = new int[42 * 2];
                sendPack[1] = this.enabled ? 1 : 0;
                BufferWriter.writeString(sendPack, 48, 4, this.pin);
                BufferWriter.writeInt16(sendPack, 52, 3000);
                BufferWriter.writeInt16(sendPack, 54, 3000);
                BufferWriter.writeInt16(sendPack, 56, 3000);
                BufferWriter.writeInt16(sendPack, 58, 3000);
                BufferWriter.writeInt16(sendPack, 60, startReadout);
                BufferWriter.writeInt16(sendPack, 62, readDailyMail);
                BufferWriter.writeInt16(sendPack, 64, startPrepare);
                BufferWriter.writeInt16(sendPack, 66, 1);
                BufferWriter.writeInt16(sendPack, 68, gsmBand);
                BufferWriter.writeInt16(sendPack, 70, correlationTime);
                sendPack[72] = 32;
                sendPack[72 + 1] = 1;
                BufferWriter.writeInt16(sendPack, 72 + 2, 44);
                sendPack[72 + 4] = 16;
                sendPack[72 + 5] = 1;
                BufferWriter.writeInt16(sendPack, 72 + 6, 0);
                BufferWriter.writeInt16(sendPack, 72 + 8, timezoneOffset);
                break;
            case 18:
                // On AL820_ETH the packet is sent as 64 zeros.
                sendPack = new int[32 * 2];
                if (device != AlphaModel.AL820_ETH)
                {
                    BufferWriter.writeString(sendPack, 0, 32, this.apnUser);
                    BufferWriter.writeString(sendPack, 32, 32, this.apnPassword);
                }
                break;
            case 20:
                sendPack = new int[27 * 2 * 2];
                BufferWriter.writeString(sendPack, 0, 42, this.smtpServer);
                sendPack[42] = smtpPort & 0xff;
                // This is the reverse of the decoding in parseResponse. Port 587 gives 75 here,
                // and 4 plus the TLS bit in byte 43. Bit 15 of the port is dropped, so only ports
                // up to 32767 come back unchanged.
                sendPack[43] = ((smtpPort >> 7) & 0xfe) + (smtpTls ? 1 : 0);
                BufferWriter.writeString(sendPack, 44, 32, this.smtpUser);
                BufferWriter.writeString(sendPack, 76, 32, this.smtpPassword);
                break;
            case 22:
                sendPack = new int[2 * 32];
                BufferWriter.writeString(sendPack, 0, 32, this.smtpFrom);
                BufferWriter.writeString(sendPack, 32, 32, this.smtpTo);
                break;
            case 16:
                sendPack = new int[41 * 2];
                if (device == AlphaModel.AL820_ETH)
                {
                    sendPack[0] = this.dhcp?1:0;
                    sendPack[1] = 0;
                    writeAddress(sendPack, 2, this.ip);
                    writeAddress(sendPack, 6, this.netmask);
                    writeAddress(sendPack, 10, this.defaultRouter);
                    writeAddress(sendPack, 14, this.dns);
                }
                else
                {
                    // The fixed text is 32 characters plus the APN, so an APN of up to 50
                    // characters fits the 82-slot field. String concatenation turns a null apn
                    // into the text null.
                    BufferWriter.writeString(sendPack, 0, 82, "+CGDCONT=1,\"IP\",\"" + this.apn + "\",\"0.0.0.0\",0,0");
                }
                break;
            case 2:
                sendPack = new int[4 * 2];
                // Uses the host's current local time. At 14:05:30 on 3 March, slot 0 = 3, slot 1 =
                // 3 (Calendar months are zero-based), and the minute of day at 4 = 14 * 60 + 5 =
                // 845.
                GregorianCalendar calendar = new GregorianCalendar();
                sendPack[0] = (calendar.get(Calendar.DAY_OF_MONTH));
                sendPack[1] = (calendar.get(Calendar.MONTH) + 1);
                BufferWriter.writeInt16(sendPack, 2, calendar.get(Calendar.YEAR));
                BufferWriter.writeInt16(sendPack, 4, calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE));
                sendPack[6] = calendar.get(Calendar.SECOND);
                sendPack[7] = 0;
                break;
            case 31:
                sendPack = new int[60];
                // Scales degrees by 10^7 into a 32-bit int. For example, 47.5 becomes 475000000,
                // and the extreme 180 becomes 1800000000, which still fits.
                BufferWriter.writeInt32(sendPack, 0, (int) (latitude * 10000000));
                BufferWriter.writeInt32(sendPack, 4, (int) (longitude * 10000000));
                // Writes 51 characters and then forces a zero at 59 to end the location text.
                BufferWriter.writeString(sendPack, 8, 51, location);
                sendPack[59] = 0;
                break;
            case 29:
                // 108 slots, with the same offsets that response 28 is parsed from.
                sendPack = new int[54 * 2];
                BufferWriter.writeString(sendPack, 0, 42, pop3Server);
                BufferWriter.writeInt16(sendPack, 42, pop3Port);
                BufferWriter.writeString(sendPack, 44, 32, pop3User);
                BufferWriter.writeString(sendPack, 76, 32, pop3Password);
                break;


        }
        return sendPack;
    }

    public String getPin() {
        return pin;
    }

    public String getPop3Password() {
        return pop3Password;
    }

    public int getPop3Port() {
        return pop3Port;
    }

    public String getPop3Server() {
        return pop3Server;
    }

    public String getPop3User() {
        return pop3User;
    }

    public int getReadDailyMail() {
        return readDailyMail;
    }

    public String getSmtpPassword() {
        return smtpPassword;
    }

    public int getSmtpPort() {
        return smtpPort;
    }

    public String getSmtpServer() {
        return smtpServer;
    }

    public String getSmtpUser() {
        return smtpUser;
    }

    public int getStartPrepare() {
        return startPrepare;
    }

    public int getStartReadout() {
        return startReadout;
    }

    public int getTimezoneOffset() {
        return timezoneOffset;
    }
}
