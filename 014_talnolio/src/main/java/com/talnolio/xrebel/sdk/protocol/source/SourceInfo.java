/*
 * Base type for describing where a unit of tracked work came from, and the root of a Jackson
 * polymorphic hierarchy. The type field tags each subclass and, as the existing "type" property,
 * selects which subclass is built when JSON is read. Subclasses override labelString to give a
 * short label.
 */
package com.talnolio.xrebel.sdk.protocol.source;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonSubTypes;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonTypeInfo.As;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonTypeInfo.Id;

@JsonTypeInfo(use = Id.NAME, include = As.EXISTING_PROPERTY, property = "type", visible = true)
@JsonSubTypes({
	@Type(value = HttpQueryInfo.class, name = "http"),
	@Type(value = QuartzInfo.class, name = "quartz"),
	@Type(value = JmsInfo.class, name = "jms"),
	@Type(value = UnidentifiedSourceInfo.class, name = "unidentified"),
	@Type(value = ScheduledTaskInfo.class, name = "scheduler"),
	@Type(value = RabbitMessageInfo.class, name = "rabbitmq"),
	@Type(value = CustomEndpointInfo.class, name = "custom"),
	@Type(value = AsyncSourceInfo.class, name = "async")
})
public class SourceInfo
{

	public static enum SourceInfoType
	{
		http, quartz, jms, unidentified, scheduler, rabbitmq, custom, async
	}

	// Null only for instances built through the protected no-arg constructor.
	public final SourceInfoType type;

	protected SourceInfo()
	{
		this.type = null;
	}

	public SourceInfo(SourceInfoType type)
	{
		this.type = type;
	}

	@Override
	public String toString()
	{
		return "SourceInfo [type=" + type + "]";
	}

	/**
	 * @return a short label describing the source, or null if there is none.
	 */
	public String labelString()
	{
		return null;
	}

}
