package com.fenvedex.workflow.utils;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;

/** Reads the type arguments a class gives to a generic superclass. */
public class GenericsUtils {

    /**
     * The class bound to the parameterIndex-th type parameter of classOfInterest by the instance's class (following
     * type variables through the class hierarchy); null when the hierarchy leaves it unbound.
     */
    public static Class<?> findSubClassParameterType(Object instance, Class<?> classOfInterest, int parameterIndex) {
        Map<TypeVariable<?>, Type> bindings = new HashMap<>();
        Class<?> type = instance.getClass();
        while (type != null && type != classOfInterest) {
            Type superType = type.getGenericSuperclass();
            Class<?> superClass = type.getSuperclass();
            if (superType instanceof ParameterizedType) {
                Type[] arguments = ((ParameterizedType) superType).getActualTypeArguments();
                TypeVariable<?>[] parameters = superClass.getTypeParameters();
                for (int i = 0; i < parameters.length; i++) {
                    Type argument = arguments[i];
                    // The walk goes from subclass upward, so a variable argument is replaced by
                    // what a lower class already bound. For A extends B<String> and B<T> extends
                    // C<T>, C's parameter ends up bound to String.
                    bindings.put(parameters[i], argument instanceof TypeVariable && bindings.containsKey(argument)
                            ? bindings.get(argument) : argument);
                }
            }
            type = superClass;
        }
        // The chain ran out without meeting classOfInterest, which includes every interface.
        if (type == null) {
            throw new IllegalArgumentException(instance.getClass().getName() + " does not extend " + classOfInterest.getName());
        }
        // This is null when the instance is classOfInterest itself. An out-of-range index throws.
        return toClass(bindings.get(classOfInterest.getTypeParameters()[parameterIndex]));
    }

    private static Class<?> toClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        if (type instanceof GenericArrayType) {
            Class<?> component = toClass(((GenericArrayType) type).getGenericComponentType());
            // A zero-length array yields the array class, e.g. String[] for T[] with T bound to
            // String.
            return component == null ? null : java.lang.reflect.Array.newInstance(component, 0).getClass();
        }
        // Unbound variables and wildcards give null.
        return null;
    }
}
