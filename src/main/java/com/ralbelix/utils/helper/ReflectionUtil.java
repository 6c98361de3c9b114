/*
 * Reads, writes and invokes members of an object by name through reflection, turning off access
 * checks on each member it looks up so private ones can be reached.
 */
package com.ralbelix.utils.helper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 反射
 */
public class ReflectionUtil {


    // 获取属性值
    public static Object getValue(Object instance, String fieldName) throws IllegalAccessException, NoSuchFieldException {
        // getDeclaredField searches only the instance's runtime class, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = instance.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(instance);
    }

    //修改属性值 setValue
    public static void setValue(Object instance, String fieldName, Object writeValue) throws IllegalAccessException, NoSuchFieldException {
        Field field = instance.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(instance, writeValue);
    }

    //方法
    public static Object callMethod(Object instance, String methodName, Class[] parameterTypes, Object[] parameterValues)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Only methods declared on the runtime class itself are found, and parameterTypes must
        // match exactly; an exception thrown by the target comes back wrapped in
        // InvocationTargetException.
        Method method = instance.getClass().getDeclaredMethod(methodName, parameterTypes);
        method.setAccessible(true);
        return method.invoke(instance, parameterValues);
    }


}
