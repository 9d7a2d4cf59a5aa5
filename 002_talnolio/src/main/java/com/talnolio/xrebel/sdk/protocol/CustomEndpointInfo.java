/*
 * Source description for a call entered through a user-defined endpoint, tagged with the custom
 * source type and labelled by its class and method.
 */
package com.talnolio.xrebel.sdk.protocol;

public class CustomEndpointInfo extends SourceInfo {

    public final String endpointClass;
    public final String endpointMethod;

    private CustomEndpointInfo() {
        super();
        this.endpointClass = null;
        this.endpointMethod = null;
    }

    public CustomEndpointInfo(String endpointClass, String endpointMethod) {
        super(SourceInfoType.custom);
        this.endpointClass = endpointClass;
        this.endpointMethod = endpointMethod;
    }

    @Override
    public String labelString() {
        // For class Foo and method bar this gives "Foo.bar()"; a null part prints as "null".
        return endpointClass + "." + endpointMethod + "()";
    }
}
