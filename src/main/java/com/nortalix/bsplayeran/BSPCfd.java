package com.nortalix.bsplayeran;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BSPCfd
{
	// the CPU/ABI the codec is for and its library's file suffix (CodecLookup.init)
	public static String codecLabel;
	public static String libSuffix;

	// makes the shared library at path the codec in use
	public static boolean installCodec(Context ctx, String path)
	{
		File dir = new File(CodecLookup.getCodecDir(ctx));
		try
		{
			FileInputStream in = new FileInputStream(path);
			byte[] buf = new byte[8192];
			int n = in.read(buf);
			// a shared library starts with the ELF header
			if(n < 4 || buf[0] != 0x7f || buf[1] != 'E' || buf[2] != 'L' || buf[3] != 'F')
			{
				in.close();
				return false;
			}
			dir.mkdirs();
			FileOutputStream out = new FileOutputStream(new File(dir, "libffmpeg" + libSuffix));
			for(; n > 0; n = in.read(buf))
				out.write(buf, 0, n);
			out.close();
			in.close();
		}
		catch(IOException e)
		{
			return false;
		}
		AppPrefs.putBoolean(ctx, "pdefcodec", false);
		AppPrefs.codecType = CodecLookup.resolveCodecType(ctx, dir.getPath());
		return true;
	}
}
