package dorvetix.util;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;

import dorvetix.web.Domain;
import dorvetix.web.DomainAdmin;

/**
 * Facts about the running Java VM and host, shown by the system monitor page and the
 * "javainfo" / "mnec" commands of the JSON server. Memory values are in bytes.
 */
public class ServerInfo
{
	/** Free memory (max - used) below this share of the maximum heap counts as not enough. */
	private static final double LOW_MEMORY_RATE = 0.1;

	public ServerInfo()
	{
	}

	public static long getTotalMemory()
	{
		// Heap the VM has reserved now. It can grow up to getMaxMemory.
		return Runtime.getRuntime().totalMemory();
	}

	public static long getFreeMemory()
	{
		// Unused part of getTotalMemory, not of the maximum heap.
		return Runtime.getRuntime().freeMemory();
	}

	public static long getMaxMemory()
	{
		return Runtime.getRuntime().maxMemory();
	}

	/**
	 * True when the heap that can still be had (maximum heap minus what is in use) is below
	 * 10 percent of the maximum heap.
	 */
	public static boolean getFreeMemoryNotEnough()
	{
		Runtime rt = Runtime.getRuntime();
		long lUsed = rt.totalMemory() - rt.freeMemory();
		long lAvail = rt.maxMemory() - lUsed;
		// Example: max 1000 MB, total 600 MB, free 100 MB. Used is 500 and available is 500,
		// against a limit of 100, so the result is false.
		return lAvail < (long) (rt.maxMemory() * LOW_MEMORY_RATE);
	}

	/** Domain name of this server: the default domain, "" when there is none. */
	public static String getServerDomainName()
	{
		// Any error while reading the default domain is swallowed and gives "".
		try
		{
			Domain d = DomainAdmin.getDefaultDomain();
			if (d != null && d.DomainName != null)
				return d.DomainName;
		}
		catch (Exception e)
		{
		}
		return "";
	}

	public String getJavaVersion()
	{
		return System.getProperty("java.version");
	}

	public String getJavaVendor()
	{
		return System.getProperty("java.vendor");
	}

	public String getJavaVMName()
	{
		return System.getProperty("java.vm.name");
	}

	public String getJavaVMVersion()
	{
		return System.getProperty("java.vm.version");
	}

	public String getJavaVMVendor()
	{
		return System.getProperty("java.vm.vendor");
	}

	public String getOSName()
	{
		return System.getProperty("os.name");
	}

	public String getOSArch()
	{
		return System.getProperty("os.arch");
	}

	/** Heap in use, in bytes. */
	public long getHeapSize()
	{
		return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed();
	}

	/** Time the VM has been running, in milliseconds. */
	public long getUpTime()
	{
		return ManagementFactory.getRuntimeMXBean().getUptime();
	}

	public int getAvailableProcessors()
	{
		return Runtime.getRuntime().availableProcessors();
	}

	public String getHostName()
	{
		// Gives "" when the local host cannot be looked up.
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (Exception e)
		{
			return "";
		}
	}

	public String getHostAddress()
	{
		try
		{
			return InetAddress.getLocalHost().getHostAddress();
		}
		catch (Exception e)
		{
			return "";
		}
	}

	public int getActiveThreadCount()
	{
		return rootGroup().activeCount();
	}

	public int getActiveThreadGroupCount()
	{
		return rootGroup().activeGroupCount();
	}

	private static ThreadGroup rootGroup()
	{
		// Climbs to the root thread group, so the counts cover every group of the VM, not only the
		// caller's. activeCount and activeGroupCount are estimates.
		ThreadGroup tg = Thread.currentThread().getThreadGroup();
		while (tg.getParent() != null)
			tg = tg.getParent();
		return tg;
	}
}
