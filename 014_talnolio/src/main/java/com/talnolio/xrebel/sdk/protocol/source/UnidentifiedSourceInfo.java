/*
 * Fallback source that carries only a free-form label, which labelString returns unchanged.
 */
package com.talnolio.xrebel.sdk.protocol.source;

public class UnidentifiedSourceInfo extends SourceInfo
{

	public final String label;

	private UnidentifiedSourceInfo()
	{
		super();
		this.label = null;
	}

	/**
	 * A null label yields a null labelString and prints as "null" in toString.
	 */
	public UnidentifiedSourceInfo(String label)
	{
		super(SourceInfoType.unidentified);
		this.label = label;
	}

	@Override
	public String toString()
	{
		return "NoContextInfo [label=" + label + "]";
	}

	@Override
	public String labelString()
	{
		return label;
	}

}
