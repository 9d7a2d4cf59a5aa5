/*
 * Captures a JMS message: the listener and message class names, message type, destination, headers
 * and properties as pair lists, and a body given as text or as a map. The listener class name is
 * the label, so an instance built without one reports a null label and toString.
 */
package com.talnolio.xrebel.sdk.protocol.source;

import com.talnolio.xrebel.sdk.protocol.Pair;

import java.util.List;

public class JmsInfo extends SourceInfo
{
	public final String listenerClassName;
	public final String messageClassName;
	public final String messageType;
	public final String destination;
	
	public final List<Pair> headers;
	public final List<Pair> properties;
	
	public final String messageText;
	public final List<Pair> messageMap;
	

	/**
	 * Private and reached only by reflection. Every field and the inherited type stay null.
	 */
	private JmsInfo()
	{
		super();
		this.listenerClassName = null;
		this.messageClassName = null;
		this.destination = null;
		this.headers = null;
		this.properties = null;
		this.messageType = null;
		this.messageText = null;
		this.messageMap = null;
	}

	/**
	 * Without a listener argument, listenerClassName is null, so labelString returns null. The
	 * other seven fields are set exactly as in the longer constructor.
	 */
	public JmsInfo(String messageClassName, String messageType,
					String destination, List<Pair> headers, List<Pair> properties, String messageText, List<Pair> messageMap)
	{
		super(SourceInfoType.jms);
		this.listenerClassName = null;
		this.messageClassName = messageClassName;
		this.destination = destination;
		this.headers = headers;
		this.properties = properties;
		this.messageType = messageType;
		this.messageText = messageText;
		this.messageMap = messageMap;
	}

	/**
	 * The lists are kept by reference, so changes the caller makes afterwards are visible here.
	 */
	public JmsInfo(String listenerClassName, String messageClassName, String messageType,
					String destination, List<Pair> headers, List<Pair> properties, String messageText, List<Pair> messageMap)
	{
		super(SourceInfoType.jms);
		this.listenerClassName = listenerClassName;
		this.messageClassName = messageClassName;
		this.destination = destination;
		this.headers = headers;
		this.properties = properties;
		this.messageType = messageType;
		this.messageText = messageText;
		this.messageMap = messageMap;
	}

	@Override
	public String toString()
	{
		return "JmsInfo [listenerClassName=" + listenerClassName + "]";
	}

	@Override
	public String labelString()
	{
		return listenerClassName;
	}

}
