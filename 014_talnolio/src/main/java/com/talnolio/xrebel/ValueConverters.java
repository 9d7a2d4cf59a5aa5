/*
 * Registry of value converters in two shared variants. STRING_AWARE registers a String converter
 * in both directions and String[] in the to-native direction only. BASIC skips the string
 * converters. Both variants register a Boolean converter that uses Integer as its native form, 1
 * for true and 0 for false.
 */
package com.talnolio.xrebel;

public class ValueConverters extends ConverterRegistry {

  public static final TypeConverterMapper STRING_AWARE = new ValueConverters(true);
  public static final TypeConverterMapper BASIC = new ValueConverters(false);

  protected ValueConverters(boolean addStringSupport) {
    if (addStringSupport) {
      ValueConverter strConv = new ValueConverter() {

        @Override
        public Object toNative(Object arg, ToNativeCallContext context) {
          // Null passes through unchanged. A String[] becomes a NativeStringArray, and any other
          // value is turned into a WideString via toString(); nativeType still reports WideString
          // in both cases.
          return arg == null ? null : (arg instanceof String[] ? (new NativeStringArray(
              (String[]) arg, true)) : (new WideString(arg.toString())));
        }

        @Override
        public Object fromNative(Object arg, FromNativeCallContext context) {
          return arg == null ? null : arg.toString();
        }

        @Override
        public Class nativeType() {
          return WideString.class;
        }
      };
      addTypeConverter(String.class, strConv);
      addToNativeConverter(String[].class, strConv);
    }
    ValueConverter boolConv = new ValueConverter() {

      @Override
      public Object toNative(Object arg, ToNativeCallContext context) {
        // Only Boolean.TRUE yields 1; FALSE, null and any non-Boolean value all yield 0.
        return new Integer(Boolean.TRUE.equals(arg) ? 1 : 0);
      }

      @Override
      public Object fromNative(Object arg, FromNativeCallContext context) {
        // Expects a non-null Integer; any non-zero value, for example 2, converts to TRUE.
        return ((Integer) arg).intValue() == 0 ? Boolean.FALSE
            : Boolean.TRUE;
      }

      @Override
      public Class nativeType() {
        return Integer.class;
      }
    };
    addTypeConverter(Boolean.class, boolConv);
  }

}
