/*
 * Resolves hosts through LittleProxy's default resolver and logs one info line the first time each
 * host:port pair is seen, showing the resolved address or "unresolved". A concurrent set remembers
 * the pairs already logged.
 */
package com.ibm.tunneling.ssl.client;

import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.littleshoot.proxy.DefaultHostResolver;

/**
 * HostResolver for LittleProxy which logs the first connection
 * attempt to each server.
 *
 */
public class LoggingHostResolver extends DefaultHostResolver {
	static Logger logger = Logger.getLogger(LoggingHostResolver.class);
	Set<String> resolvedServers = Collections.newSetFromMap(new ConcurrentHashMap<>());
	
	@Override
	public InetSocketAddress resolve(String host, int port) throws UnknownHostException {
		InetSocketAddress resolved = null;
		
		try {
			resolved = super.resolve(host, port);
		}
		finally {
			String address = host + ":" + port;
			if (!resolvedServers.contains(address)) {
				logger.info(String.format("Connecting to %s (%s)", address, resolved == null ? "unresolved" : resolved));
				resolvedServers.add(address);
			}
		}
		
		return resolved;
	}
}
