/*
 * Identifies a custom endpoint by class and method name and renders the pair as a call-style
 * label.
 */
package com.talnolio.xrebel.sdk.protocol.source;

public class CustomEndpointInfo extends SourceInfo
{
	public final String endpointClass;
	public final String endpointMethod;

	private CustomEndpointInfo()
	{
		super();
		this.endpointClass = null;
		this.endpointMethod = null;
	}

	public CustomEndpointInfo(String endpointClass, String endpointMethod)
	{
		super(SourceInfoType.custom);
		this.endpointClass = endpointClass;
		this.endpointMethod = endpointMethod;
	}

	@Override
	public String labelString()
	{
		// For example, class "Foo" and method "bar" give "Foo.bar()". A null part is concatenated
		// as the text "null".
		return endpointClass + "." + endpointMethod + "()";
	}

}
