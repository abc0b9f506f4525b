/*
 * Drives a card reader over Bluetooth with framed commands. Each command builds a frame that opens
 * with 0x02, closes with 0x03 and carries a length byte and an XOR check byte. It then clears the
 * shared receive state, writes through MainActivity.mService and busy-waits in RecvTimeOut until
 * BluetoothService flags a reply, which is copied into rf_buf. CheckBuf validates that reply
 * before any field is read from it. MF_test chains card request, sector 0 authentication with six
 * 0xFF key bytes, and a block 1 read. The receive flag, its buffer and rf_len are static, so
 * overlapping exchanges would share them.
 */
package com.solreza.util;

import com.solreza.activity.MainActivity;
import com.solreza.service.BluetoothService;

import java.util.Date;

public class HandleCard
{
	/**
	 * Static, so every instance sees the same length, while rf_buf belongs to one instance.
	 */
	public static int rf_len = 0;
	public byte[] rf_buf = new byte[255];
	public static int rf_command_state = 0;

	/**
	 * Spins the CPU, checking the BluetoothService flag against a timeout in milliseconds; returns
	 * that flag, with rf_len set to 0 when nothing arrived.
	 */
	public boolean RecvTimeOut(int timeout)
	{

		Long beginTickCount;
		Date dt = new Date();
		beginTickCount = dt.getTime();
		// 忙等待，直到收到蓝牙数据或超时
		while(!BluetoothService.BluetoothRecvOK)
		{
			Date dt1 = new Date();
			if ((dt1.getTime() - beginTickCount) > timeout)
			{
				System.out.println("time out.....");
				break;
			}
		}
		if (BluetoothService.BluetoothRecvOK)
		{
			System.out.println("BluetoothRecvOK.....");
			// Clamps the copy to all three lengths, so a reported length of 300 copies only 255
			// bytes.
			int len = Math.min(BluetoothService.BluetoothRecvBufLen, rf_buf.length);
			len = Math.min(len, BluetoothService.BluetoothRecvBuf.length);
			for (int i=0;i<len;i++)
			{
				rf_buf[i] = BluetoothService.BluetoothRecvBuf[i];
				System.out.println("rf_buf"+i+":"+rf_buf[i]);
			}
			rf_len = len;
		}
		else
		{
			rf_len = 0;
		}
		return BluetoothService.BluetoothRecvOK;
	}
	/**
	 * Writes each byte as two lowercase hex digits followed by separator, so 0x0A with " " gives
	 * "0a ".
	 */
	public static String byteArrayToHexString(byte[] bytes,int len,String separator)
	{
		StringBuffer sb = new StringBuffer();
		int i=0;
		// Stops after len bytes or at the array end; the check runs after appending, so a len of 0
		// still writes the first byte.
		for(byte b: bytes)
		{
			int v = b&0xFF;
			if(v<16)
			{
				sb.append("0");
			}
			sb.append(Integer.toHexString(v));
			sb.append(separator);
			i++;
			if(i>=len)
			break;
		}
		return sb.toString();
	}
	public static byte[] toByteArray(String hexString)
	{
		// Pairs hex digits into bytes, so "1aff" gives {0x1a, 0xff}; an odd trailing character is
		// dropped.
		int byteArraySize = hexString.length() / 2;
		byte[] byteArray = new byte[byteArraySize];
		int k=0;
		for (int i = 0; i < byteArray.length; i++)
		{
			byte high = (byte) (Character.digit(hexString.charAt(k), 16) & 0x000000ff);//将特定基数中的指定字符转换为整数
			byte low = (byte) (Character.digit(hexString.charAt(k+1), 16) & 0x000000ff);//将特定基数中的指定字符转换为整数
			byteArray[i] = (byte) (high << 4 | low);//两个十六进制的数组成一个十进制的数，用一个字节表示
			k += 2;
		}

		return byteArray;
	}

	/**
	 * Must run before each write, or a reply left from the previous command would be taken as the
	 * new one.
	 */
	public void InitRecvBuf()
	{
		BluetoothService.BluetoothRecvBufLen = 0;
		BluetoothService.BluetoothRecvOK = false;
		HandleCard.rf_command_state = 0;
		rf_len =0;
	}
	/**
	 * Expects 0x02 at byte 0, a data length at byte 2, a status at byte 4 and the BCC second from
	 * the end, XORed over bytes 1 to datalen+2. For the RF_Request frame, datalen is 4 and bytes
	 * 1..6 XOR to 0xFC, which is byte 7.
	 */
	public boolean CheckBuf()
	{
		boolean ret = false;
		int i;
		byte state =0;
		byte bcc = 0;
		byte check = 0;
		if (rf_buf[0]!=0x02)
			return false;
		if (rf_len < 2 || rf_len > rf_buf.length)
			return false;
		System.out.println("CheckBuf = "+byteArrayToHexString(rf_buf, rf_len, " "));
		int datalen = rf_buf[2];
		System.out.println("datalen = "+datalen);
		// The length byte must leave room for the checked bytes inside the received length.
		if (datalen < 0 || datalen + 2 >= rf_len)
			return false;
		state = rf_buf[4];
		System.out.println("state="+state);
		bcc = rf_buf[rf_len - 2];//倒数第二个字节为BCC异或校验码
		check = 0;
		for (i = 0; i<datalen+2; i++)
		{
			System.out.println(rf_buf[i + 1]+"");
			check ^= rf_buf[i + 1];
		}
		if (bcc == check)
		{
			System.out.println("BCC OK");
			// Success needs both a matching BCC and a status of 0.
			if (state == 0)
			{
				System.out.println("state OK");
				ret = true;
			}
		}
		else
		{
			System.out.println("BCC ERROR bcc="+bcc+" check="+check);
		}
		return ret;
	}
	/*
	byte[] 转uint32
	*/
	public  static long bytesToUint(byte[] b)
	{
		// Big-endian: {0x12,0x34,0x56,0x78} gives 0x12345678, and the long keeps a top byte of
		// 0x80 or more positive.
		return ((long) (b[3] & 0xff))| ((long) (b[2] & 0xff)) << 8
			| ((long) (b[1] & 0xff)) << 16 | ((long) (b[0] & 0xff)) << 24;
	}
	/*
	uint32转byte[]
	*/
	public static byte[] uintToBytes(long a)
	{
		// Inverse of bytesToUint, keeping only the low 32 bits of a.
		byte[] bytes= new byte[4];
		bytes[3] = (byte) (a & 0x00000000000000FF);
		bytes[2] = (byte) ((a >> 8) & 0x00000000000000FF);
		bytes[1] = (byte) ((a >> 16) & 0x00000000000000FF);
		bytes[0] = (byte) ((a >> 24) & 0x00000000000000FF);
		return bytes;
	}
	
	/**
	 * Filled from reply bytes 6..9 by RF_Request.
	 */
	byte[] cardsnr=new byte[4];
	/**
	 * Returns the card serial, or 0 on timeout or a rejected reply.
	 */
	public long RF_Request()
	{
		byte[] sendbuf=new byte[9];
		sendbuf[0] = 0x02;
		sendbuf[1] = 0x00;
		sendbuf[2] = 0x04;
		sendbuf[3] = (byte) 0xA7;
		sendbuf[4] = 0x31;
		sendbuf[5] = 0x4E;
		sendbuf[6] = 0x20;
		sendbuf[7] = (byte) 0xFC;
		sendbuf[8] = 0x03;
		InitRecvBuf();
		MainActivity.mService.write(sendbuf, 0, sendbuf.length);
		long result=0L;
		if (!RecvTimeOut(2000))
		{
			result = 0;
		}
		else
		{
			if (!CheckBuf())
			{
				result=0;
			}
			else
			{
				cardsnr[0]=rf_buf[6];
				cardsnr[1]=rf_buf[7];
				cardsnr[2]=rf_buf[8];
				cardsnr[3]=rf_buf[9];
				System.out.println(".......= "+bytesToUint(cardsnr));
				result = bytesToUint(cardsnr);
			}
		}
		return result;
	}
	/**
	 * Frame bytes 5..16 hold key mode, sector, four serial bytes and six key bytes, so keybuf
	 * needs at least six entries.
	 */
	public boolean RF_AuthM1Card(byte SectorNum, byte KeyMode, long CardSnr, byte[] keybuf)
	{
		boolean ret=false;
		byte[] sendbuf=new byte[32];//密码验证
		byte sendbcc = 0;
		InitRecvBuf();
		System.out.println(CardSnr+",,,,,,,,");
		byte[] cardbyte=uintToBytes(CardSnr);
		sendbuf[0] = 0x02;
		sendbuf[1] = 0x00;
		sendbuf[2] = 0x0e;
		sendbuf[3] = (byte) 0xA7;
		sendbuf[4] = 0x32;
		sendbuf[5] = KeyMode;
		sendbuf[6] = SectorNum;
		sendbuf[7] = cardbyte[0];
		sendbuf[8] = cardbyte[1];
		sendbuf[9] = cardbyte[2];
		sendbuf[10] = cardbyte[3];
		sendbuf[11] = keybuf[0];
		sendbuf[12] = keybuf[1];
		sendbuf[13] = keybuf[2];
		sendbuf[14] = keybuf[3];
		sendbuf[15] = keybuf[4];
		sendbuf[16] = keybuf[5];
		for (int i = 1; i <= 16; i++)
		{
			sendbcc ^= sendbuf[i];
		}
		sendbuf[17] = sendbcc;
		sendbuf[18] = 0x03;
		System.out.println("sendbuf = "+byteArrayToHexString(sendbuf, 19, " "));
		InitRecvBuf();
		MainActivity.mService.write(sendbuf, 0, 19);
		// The wait happens inside this logging call; the next call sees the same flag and copies
		// again, or after a timeout waits up to another 2000 ms.
		System.out.println("RecvTimeOut(2000)="+RecvTimeOut(2000));
		if (!RecvTimeOut(2000))
		{
			ret = false;
		}
		else
		{
			ret = CheckBuf();
		}
		return ret;
	}
	/**
	 * Returns the 16 data bytes at reply bytes 5..20 as 32 hex characters, or "" on any failure.
	 */
	public String RF_read(byte BlockNum)
	{
		String ret="";
		int i;
		byte sendbcc = 0;
		byte[] sendbuf=new byte[32];//读块
		byte[] data=new byte[16];
		sendbuf[0] = 0x02;
		sendbuf[1] = 0x00;
		sendbuf[2] = 0x03;
		sendbuf[3] = (byte) 0xA7;
		sendbuf[4] = 0x33;
		sendbuf[5] = BlockNum;
		for (i = 1; i <= 5; i++)
		{
			sendbcc ^= sendbuf[i];
		}
		sendbuf[6] = sendbcc;
		sendbuf[7] = 0x03;
		System.out.println("sendbuf = "+byteArrayToHexString(sendbuf, 8, " "));
		InitRecvBuf();
		MainActivity.mService.write(sendbuf, 0, 8);
		System.out.println("RecvTimeOut(2000)="+RecvTimeOut(2000));
		if (!RecvTimeOut(2000))
		{
			ret = "";
		}
		else
		{
			if (CheckBuf())
			{
				for (i = 0; i < 16; i++)
				{
					data[i] = rf_buf[5+i];
				}
				ret = byteArrayToHexString(data, 16, "");
			}
			else
			{
				ret = "";
			}
		}

		return ret;
	}
	/**
	 * Sends wbuf's first 16 bytes as frame bytes 6..21, with the BCC taken over bytes 1..21.
	 */
	public boolean RF_Write(byte BlockNum, byte[] wbuf)
	{
		boolean ret=false;
		int i;
		byte sendbcc = 0;
		byte[] sendbuf=new byte[32];//写块
		sendbuf[0] = (byte) 0x02;
		sendbuf[1] = 0x00;
		sendbuf[2] = 0x13;
		sendbuf[3] = (byte) 0xA7;
		sendbuf[4] = 0x34;
		sendbuf[5] = BlockNum;
		for (i = 0; i < 16; i++)
		{
			sendbuf[6+i] = wbuf[i];
		}
		for (i = 1; i <= 21; i++)
		{
			sendbcc ^= sendbuf[i];
		}
		sendbuf[22] = sendbcc;
		sendbuf[23] = 0x03;
		System.out.println("sendbuf = "+byteArrayToHexString(sendbuf, 24, " "));
		InitRecvBuf();
		MainActivity.mService.write(sendbuf, 0, 24);
		System.out.println("RecvTimeOut(2000)="+RecvTimeOut(2000));
		if (!RecvTimeOut(2000))
		{
			ret = false;
		}
		else
		{
			if (CheckBuf())
			{
				ret = true;
			}
			else
			{
				ret = false;
			}
		}
		return ret;
	}

	public boolean MF_Halt()
	{
		boolean ret=false;
		byte[] request=new byte[9];
		request[0] = 0x02;
		request[1] = 0;
		request[2] = 0x04;
		request[3] = (byte) 0xA7;
		request[4] = 0x38;
		request[5] = 0x4E;
		request[6] = 0x20;
		request[7] = (byte) 0xF5;
		request[8] = 0x03;
		InitRecvBuf();
		MainActivity.mService.write(request, 0, request.length);
		 // Waits up to 4000 ms; no reply counts as success, while a reply must pass CheckBuf.
		 ret=RecvTimeOut(4000);
		 if(!ret)
		 {
		 System.out.println("RecvTimeOut= ERR");
		 ret = true;
		 }
		 else
		 {
		 System.out.println("RecvTimeOut= OK");
		 ret=CheckBuf();
		 if(!ret)
		 System.out.println("CheckBuf= ERR");
		 }
		return ret;
	}
	
	public String MF_test()
	{
		String data="";
		byte[] wbuf;//块数据的16进制字节
		byte[] Password={-1,-1,-1,-1,-1,-1};//卡密码
		long CardSnr=RF_Request();//取卡序列号
		// RF_Request reports failure as 0, so only a positive serial goes on to authentication.
		if (CardSnr<=0)
		{
			System.out.println("CardSnr= "+CardSnr);
		}else{
			System.out.println("CardSnr= "+CardSnr);
			boolean rets=RF_AuthM1Card((byte)0, (byte)0, CardSnr, Password);
			System.out.println("ret="+rets);
			if(rets)
			{
				System.out.println("AUTH= OK");
				data=RF_read((byte)1);//块1读数据
				if (!data.isEmpty())
				{
					wbuf = toByteArray(data);
					System.out.println(byteArrayToHexString(wbuf,16," "));
					System.out.println("data="+data);//块1读数据打印
				}
			}
		}
		return data;
	}
	/**
	 * Neither clears nor waits on the receive state; the next command's InitRecvBuf discards
	 * whatever is left.
	 */
	public void RF_Beep()
	{
		byte[] send=new byte[7];
		send[0] = 0x02;
		send[1] = 0x00;
		send[2] = 0x02;
		send[3] = (byte) 0xA7;
		send[4] = (byte) 0x99;
		send[5] = 0x3C;
		send[6] = 0x03;
		MainActivity.mService.write(send, 0, 7);
	}

}
