/*
 * Holds the dotted name of one configuration parameter that a sync item keeps from the local copy
 * instead of the remote one.
 */
package ixletec.clustersync;

public class Attr 
{
	public String m_name = null;
}
