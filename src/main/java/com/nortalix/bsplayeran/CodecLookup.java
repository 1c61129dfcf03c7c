package com.nortalix.bsplayeran;

import android.content.Context;
import android.os.Build;

import java.io.File;

public class CodecLookup
{
	// the codec's CPU/ABI and library name for this device
	public static void init()
	{
		BSPCfd.codecLabel = Build.CPU_ABI;
		BSPCfd.libSuffix = "_" + BSPCfd.codecLabel.replace('-', '_') + ".so";
	}

	// where the context's app keeps its installed codec
	public static String getCodecDir(Context ctx)
	{
		return ctx.getApplicationInfo().dataDir + "/codec";
	}

	// 1 when dir holds a custom codec, else 0 (the default codec)
	public static int resolveCodecType(Context ctx, String dir)
	{
		return new File(dir, "libffmpeg" + BSPCfd.libSuffix).isFile() ? 1 : 0;
	}
}
