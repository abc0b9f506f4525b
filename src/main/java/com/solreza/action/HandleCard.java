/*
 * Drives a serial card reader and a printer over the Bluetooth link held by MainActivity.mService.
 * Each card command first clears the shared receive state with InitRecvBuf. It then writes a frame
 * made of 0x02, a zero byte, a length byte counting the bytes from index 3 up to the checksum,
 * 0xA7, a command character and its arguments, an XOR checksum of bytes 1 onward, and 0x03.
 * RecvTimeOut polls BluetoothService's received flag and copies the reply into rf_buf, and
 * CheckBuf validates the reply's start byte, checksum and status. Printing sends GB2312 text and
 * waits for no reply.
 */
package com.solreza.action;

import com.solreza.activity.MainActivity;
import com.solreza.service.BluetoothService;

import java.io.UnsupportedEncodingException;
import java.util.Date;

public class HandleCard {
	
	/*
	 * 字节数组转化为16进制字符串
	 */
	public static String byteArrayToHexString(byte[] bytes,int len,String separator){
	    // Each byte becomes two lowercase hex digits followed by separator, so separator also
	    // trails the last byte; output stops after len bytes or at the array end, whichever comes
	    // first.
	    StringBuffer stringBuffer = new StringBuffer();   
	    int i = 0;
	    for (byte byteChar : bytes) {   
	        i++;
	        int d = byteChar & 0xff;
	        if (d < 16) {
	          stringBuffer.append("0");
	        }
	        stringBuffer.append(Integer.toHexString(d));
	        stringBuffer.append(separator);
	        // The break comes after the append, so len bytes are written, each followed by
	        // separator. With len=2, two bytes are written.
	        if(i>=len){
	        	break;
	        }
	    }   
	    return stringBuffer.toString();   
	}
	
	/*
	 * 字符串转字节数据
	 */
	public static byte[] toByteArray(String hexString) {
		// Reads two hex digits per byte, high digit first, so "a7" yields 0xA7; a trailing odd
		// character is ignored.
		byte[] byteArray = new byte[hexString.length() / 2];
		int k = 0;
		for (int i = 0; i < byteArray.length; i++) {
			byte high = (byte) (Character.digit(hexString.charAt(k), 16) & 0xff);
			byte low = (byte) (Character.digit(hexString.charAt(k + 1), 16) & 0xff);
			byteArray[i] = (byte) (high << 4 | low);
			k += 2;
		}
		return byteArray;
	}
	
	/**
	 * Must run before each frame is written, because RecvTimeOut returns as soon as the received
	 * flag is set; a flag or length left from an earlier command would otherwise be taken as this
	 * command's reply.
	 */
	public void InitRecvBuf() {
		BluetoothService.BluetoothRecvBufLen=0; 
		BluetoothService.BluetoothRecvOK=false;
		rf_command_state=0;
		rf_len=0;
	}

	public static int rf_command_state=0;
	/**
	 * Holds the last reply copied by RecvTimeOut; CheckBuf and the card commands read it at fixed
	 * offsets, while rf_len and rf_command_state are static and shared by all instances.
	 */
	public byte rf_buf[] = new byte[255];
	public static int rf_len=0;
	
	/**
	 * Busy-waits, reading the clock on every pass, until BluetoothService reports a received frame
	 * or timeout milliseconds pass.
	 */
	public boolean RecvTimeOut(int timeout) {
		Date dt=new Date();
		Long begin = dt.getTime();
		Long now = 0L;
		while(!BluetoothService.BluetoothRecvOK){
			Date dt2 = new Date();
			now = dt2.getTime();
			if(now-begin>timeout){
				System.out.println("time out.....");
				break;
			}
		}
		if(BluetoothService.BluetoothRecvOK){
			System.out.println("BluetoothRecvOK.....");
			// The copy is capped by both buffers, but rf_len below keeps the reported length
			// unchanged; CheckBuf later rejects a length larger than rf_buf.
			int count = Math.min(BluetoothService.BluetoothRecvBufLen, Math.min(rf_buf.length, BluetoothService.BluetoothRecvBuf.length));
			for(int i=0;i<count;i++){ 
				rf_buf[i]=BluetoothService.BluetoothRecvBuf[i]; 
				System.out.println("rf_buf"+i+":"+rf_buf[i]);
			}
			rf_len=BluetoothService.BluetoothRecvBufLen;
		}else{
			rf_len=0;
		}
		return BluetoothService.BluetoothRecvOK;
	}
	
	/**
	 * For a reply whose length byte is 4, the checksum covers bytes 1 through 6 and is expected at
	 * rf_len-2, just before the 0x03 end byte. Even with a matching checksum, the reply fails
	 * unless status byte 4 is zero.
	 */
	public boolean CheckBuf(){
		byte bcc;
		byte check;
		int j,datalen;
		if(rf_buf[0]!=0x02){
			return false;
		}
		if(rf_len<2 || rf_len>rf_buf.length){
			return false;
		}
		System.out.println("CheckBuf = "+byteArrayToHexString(rf_buf,rf_len," "));
		// Read as a signed byte, so a length above 127 turns negative and the checksum loop below
		// then runs no passes.
		datalen=rf_buf[2];
		System.out.println("datalen = "+datalen);
		byte state = rf_buf[4];
		System.out.println("state="+state);
		bcc = rf_buf[rf_len-2];
		check = 0;
		for(j=0;j<datalen+2;j++){
			System.out.println(""+rf_buf[j+1]);
			check^=rf_buf[j+1];
		}
		if(bcc==check){
			System.out.println("BCC OK");
			if(state==0){
				System.out.println("state OK");
				return true;
			}
		}else{
			System.out.println("BCC ERROR bcc="+bcc+" check="+check);
		}
		return false;
	}
	
	byte[] cardsnr = new byte[4];
	
	/**
	 * Big-endian and unsigned: bytes ff ff ff ff give 4294967295 rather than -1, because each byte
	 * is masked before shifting.
	 */
	public static long bytesToUint(byte[] byte_num) {
		long num = 0;
		num = ((long) (0xff & byte_num[0]) << 24) | (0xff & byte_num[1]) << 16
				| (0xff & byte_num[2]) << 8 | (0xff & byte_num[3]);
		return num;
	}
	
	/**
	 * Inverse of bytesToUint, keeping only the low 32 bits of z.
	 */
	public static byte[] uintToBytes(long z) {
		byte[] b = new byte[4];
		b[3] = (byte) (z & 0xFF);
		b[2] = (byte) (z >> 8 & 0xFF);
		b[1] = (byte) (z >> 16 & 0xFF);
		b[0] = (byte) (z >> 24 & 0xFF);
		return b;
	}
	
	/*********************************************
	* M1射频卡操作
	*/
	//寻卡
	public long RF_Request(){
		// Returns the card serial from reply bytes 6 to 9 as an unsigned number, or 0 on timeout
		// or a bad reply, so a serial of 0 looks the same as a failure.
		byte sendbcc;
		byte sendbuf[] = new byte[32];
		sendbcc=0;
		InitRecvBuf();
		sendbuf[0] = (byte) 0x02;
		sendbuf[1] = 0;
		sendbuf[2] = 4;
		sendbuf[3] = (byte) 0xa7;
		sendbuf[4] = (byte) '1';
		sendbuf[5] = 0;
		sendbuf[6] = 100;
		for(int i = 1;i <=6;i++){
		       sendbcc^=sendbuf[i];
		}
		// Worked example: 0x00^0x04^0xA7^0x31^0x00^0x64 gives 0xF6.
		sendbuf[7] = sendbcc;
		sendbuf[8] = 3;

		System.out.println("sendbuf = "+byteArrayToHexString(sendbuf,9," "));
		MainActivity.mService.write(sendbuf, 0, 9);

		if(RecvTimeOut(2000)){
			if(CheckBuf()){
				cardsnr[0]=rf_buf[6];
				cardsnr[1]=rf_buf[7];
				cardsnr[2]=rf_buf[8];
				cardsnr[3]=rf_buf[9];
				System.out.println(".......= "+(bytesToUint(cardsnr)));
				return bytesToUint(cardsnr);
			}else{
				return 0;
			}
		}
		return 0;
	}
	//M1卡密码校验 块号 密码类型 卡号 密码
	public boolean RF_AuthM1Card(byte block,byte mode,long cardsnr,byte[] password){
		// password needs at least six bytes, and cardsnr goes out big-endian in bytes 7 to 10;
		// this parameter hides the cardsnr field.
		byte sendbcc;
		byte sendbuf[] = new byte[32];
		sendbcc=0;
		InitRecvBuf();
		System.out.println(""+cardsnr+",,,,,,,,");
		byte[] cardbyte = uintToBytes(cardsnr);
		sendbuf[0] = (byte) 0x02;
		sendbuf[1] = 0;
		sendbuf[2] = (byte) 14;
		sendbuf[3] = (byte) 0xA7;
		sendbuf[4] = (byte) '2';
		sendbuf[5] = mode;
		sendbuf[6] = block;
		
		sendbuf[7] = cardbyte[0];
		sendbuf[8] = cardbyte[1];
		sendbuf[9] = cardbyte[2];
		sendbuf[10] = cardbyte[3];
				
		sendbuf[11] = password[0];
		sendbuf[12] = password[1];
		sendbuf[13] = password[2];
		sendbuf[14] = password[3];
		sendbuf[15] = password[4];
		sendbuf[16] = password[5];
		
		for(int i = 1;i <=16;i++){
		       sendbcc^=sendbuf[i];
		}
		sendbuf[17] = sendbcc;
		sendbuf[18] = 3;
		System.out.println("sendbuf = "+byteArrayToHexString(sendbuf,19," "));
		MainActivity.mService.write(sendbuf, 0, 19);
		// RecvTimeOut runs twice here, and each call copies whatever reply is present into rf_buf
		// again.
		System.out.println("RecvTimeOut(2000)="+RecvTimeOut(2000));
		if(RecvTimeOut(2000)){
			return CheckBuf();
		}
		return false;
	}
	
	//读块
	public Long RF_read(byte block){
		// Copies the 16 bytes that start at reply byte 5, but bytesToUint uses only the first
		// four, so the result is those four bytes read big-endian; 0 means a timeout or a bad
		// reply.
		byte sendbcc;
		byte[] sendbuf = new byte[32];
		byte[] data = new byte[16];
		sendbcc = 0;
		InitRecvBuf();
		sendbuf[0] = (byte) 0x02;
		sendbuf[1] = 0;
		sendbuf[2] = (byte) 3;
		sendbuf[3] = (byte) 0xA7;
		sendbuf[4] = (byte) '3';
		sendbuf[5] = block;

		for (int i = 1; i <= 5; i++) {
			sendbcc ^= sendbuf[i];
		}
		sendbuf[6] = sendbcc;
		sendbuf[7] = 3;
		System.out.println("sendbuf = "+byteArrayToHexString(sendbuf, 8, " "));
		MainActivity.mService.write(sendbuf, 0, 8);
		System.out.println("RecvTimeOut(200)="+RecvTimeOut(200));
		if(RecvTimeOut(200)){
			if(CheckBuf()){
				for(int i=0; i<16; i++){
					data[i] = rf_buf[i+5];
				} 
				return bytesToUint(data);
			}
		}
		return 0L;
	}
	//写块 块号 写入的数据 16byte
	public boolean RF_Write(byte block,byte[] wbuf){
		// wbuf must hold at least 16 bytes; they fill frame bytes 6 to 21, so the checksum spans
		// bytes 1 to 21 and the frame is 24 bytes long.
		byte sendbcc;
		byte[] sendbuf = new byte[32];
		sendbcc = 0;
		InitRecvBuf();
		sendbuf[0] = (byte) 0x02;
		sendbuf[1] = 0;
		sendbuf[2] = (byte) 19;
		sendbuf[3] = (byte) 0xA7;
		sendbuf[4] = (byte) '4';
		sendbuf[5] = block;
		for (int i = 0; i < 16; i++) {
			sendbuf[i + 6] = wbuf[i];
		}
		for (int i = 1; i <= 21; i++) {
			sendbcc ^= sendbuf[i];
		}
		sendbuf[22] = sendbcc;
		sendbuf[23] = 3;
		System.out.println("sendbuf = "+byteArrayToHexString(sendbuf, 24, " "));
		MainActivity.mService.write(sendbuf, 0, 24);
		System.out.println("RecvTimeOut(200)="+RecvTimeOut(200));
		if(RecvTimeOut(200)){
			if(CheckBuf()){
				return true;
			}
		}
		return false;
	}	
	
	
	//停止对M1卡操作
	public boolean MF_Halt(){
		// The frame is fixed, checksum included: 0x00^0x04^0xA7^0x38^0x4E^0x20 gives the 0xF5 in
		// byte 7.
		byte []request = new byte[9];
		request[0] = (byte) 0x02;
		request[1] = 0x00;
		request[2] = 0x04;
		request[3] = (byte) 0xA7;
		request[4] = (byte) '8';
		request[5] = (byte) 0x4e;
		request[6] = (byte) 0x20;
		request[7] = (byte) 0xF5;
		request[8] = 0x03;
		InitRecvBuf();
		MainActivity.mService.write(request, 0, request.length);
		
		boolean ret = RecvTimeOut(4000);
		// A timeout counts as success here; the halt can fail only when a reply arrives and
		// CheckBuf rejects it.
		if(!ret){
			System.out.println("RecvTimeOut= ERR");
			ret = true;
		}else{
			System.out.println("RecvTimeOut= OK");
			ret = CheckBuf();
			if(!ret){
				System.out.println("CheckBuf= ERR");
			}
		}
		return ret;
	}
	
	//蜂鸣器
	public void RF_Beep(){
		// Byte 1 stays 0 from array initialization, and 0x3C is the XOR of bytes 1 to 4; no reply
		// is awaited.
		byte[] send = new byte[7];
		send[0] = (byte) 0x02;
		send[2] = 0x02;
		send[3] = (byte) 0xA7;
		send[4] = (byte) 0x99;
		send[5] = (byte) 0x3c;
		send[6] = 0x03;
		MainActivity.mService.write(send, 0, 7);
	}
	
	// 打印
	public void print(String shopname, String shopCode, String terminal, String UserID, String Magcard, String Datetime, String mode, String RecordType, String BatchSnr, String ServerWasteSnr, String ExpDate, String CredenceSnr, String Integral, String TotalIntegral, String Money, String Balance){  
		// Sends the three command bytes first, then the slip text.
		byte[] cmd = new byte[] { (byte) 0x1B, 0x32, (byte) 0x06 };
		MainActivity.mService.write(cmd, 0, cmd.length);
		String[] messages = new String[24];
		String text = "";

		messages[0] = "            POS签购单";
		messages[1] = "                              ";
		messages[2] = "-------------------------------";
		messages[3] = "商户存根联(MERCHANTFROM)：\n 请妥善保管";
		messages[4] = "商品名称(TRADENAME)：" +shopname;
		messages[5] = "商品号(GNO):" + shopCode;
		messages[6] = "终端号(TERMAINAL)：" + terminal;
		messages[7] = "操作员号(ACTIONNUMBER)：" + UserID;
		messages[8] = "卡号(NUMBER)：" + Magcard;
		messages[9] = "日期/时间(DATETIME)：" +  Datetime;
		messages[10] = "交易类型(TRADETYPE)：" + mode;
		messages[11] = "记录类型(REMBERTYPE)：" + RecordType;
		messages[12] = "批次号(BATCHNO)：" + BatchSnr;
		messages[13] = "流水号(TRACENO)：" +  ServerWasteSnr;
		messages[14] = "有效期(USEFUL)：" + ExpDate;
		messages[15] = "参考值(REFERENCE)：" + CredenceSnr;
		messages[16] = "本次积分(INTEGRAL)：" + Integral;
		messages[17] = "累计积分(INTEGRRATION)：" +  TotalIntegral;
		messages[18] = "交易额(TRADEMONEY)" + Money;
		messages[19] = "余额(BALANCE):：" + Balance;
		messages[20] = "备注(REMARK)：" + " ";
		messages[21] = "签名(SIGNNAME)：";
		messages[22] = "                              ";
		messages[23] = "-------------------------------";
		// messages[3] holds its own newline, so the printed slip has one more line than the array
		// has entries.
		for (int i = 0; i < messages.length; i++){
		   text+=messages[i]+"\n";
		}
		// The same text goes out twice, one second apart; if the sleep is interrupted, only one
		// copy is sent.
		sendMessage(text);
		try {
			Thread.sleep(1000);
			sendMessage(text);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Empty text sends nothing; if the runtime lacks GB2312, the platform default charset is used
	 * instead.
	 */
	public void sendMessage(String text) {
   	 	if (text.length() > 0){
   	 		byte[] send;
		    try {
				send = text.getBytes("GB2312");
			} catch (UnsupportedEncodingException e) {
				send = text.getBytes();
			}
			MainActivity.mService.write(send, 0, send.length);
	    }
   }
}
