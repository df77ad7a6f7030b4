/*
 * Builds an XML-ready description of a class loaded by name. getClassInfo collects reflected
 * public methods from the class, its interfaces and superclasses recursively, and from Object. It
 * then adds the Groovy meta methods for the class, then enum constants. Methods go into a map
 * keyed by a signature string, so a later entry with the same signature replaces an earlier one.
 * Each method becomes a MethodInfo holding TypeInfo and ParamInfo values, and each type visited is
 * recorded in the class hierarchy list.
 */
package com.fenvedex.groovy.rest;

import groovy.lang.GroovySystem;
import groovy.lang.MetaClass;
import groovy.lang.MetaClassRegistry;
import groovy.lang.MetaMethod;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.groovy.reflection.CachedClass;
import org.codehaus.groovy.reflection.GeneratedMetaMethod;
import org.codehaus.groovy.runtime.metaclass.NewMetaMethod;

class ClassInfoBuilder {

    /**
     * Kind of a type; checks run in order, so an array is ARRAY before anything else, and an
     * interface is never reported as ENUM.
     */
    public enum TypeType {
        PRIMITIVE, ENUM, INTERFACE, CLASS, ARRAY;

        public static TypeType fromClass(Class clazz) {
            if (clazz.isArray()) return ARRAY;
            if (clazz.isPrimitive()) return PRIMITIVE;
            if (clazz.isInterface()) return INTERFACE;
            if (clazz.isEnum()) return ENUM;
            return CLASS;
        }

        /**
         * A parameterized type is classified by its raw class, so List<String> gives INTERFACE;
         * type variables and wildcards such as T or ? fall through to CLASS.
         */
        public static TypeType fromType(Type type) {
            if (type instanceof GenericArrayType) {
                return ARRAY;
            } else if (type instanceof ParameterizedType) {
                Class clazz = (Class) ((ParameterizedType)type).getRawType();
                return fromClass(clazz);
            } else if (type instanceof Class) {
                Class clazz = (Class) type;
                return fromClass(clazz);
            } else {
                return CLASS;
            }
        }

    }

    public enum MethodType {
        GETTER, CONSTRUCTOR, FUNCTION, STATIC_FUNCTION;
    }

    /**
     * Primitives return only their name and type, with methods, enum values and hierarchy left
     * null.
     */
    static ClassInfo getClassInfo(String className, ClassLoader classLoader) throws ClassNotFoundException {
        Class<?> clazz = classLoader.loadClass(className);
        ClassInfo ci = new ClassInfo(clazz);
        if (clazz.isPrimitive()) {
            return ci;
        }
        Map<String, MethodInfo> methods = new HashMap<>();
        fillMethods(clazz, methods, ci);
        // Object is scanned separately because an interface's getSuperclass is null, so the
        // recursion never reaches Object for interfaces.
        fillMethods(Object.class, methods, ci);
        // Groovy meta methods go in last, so one whose signature matches a reflected method
        // replaces it; toString() gives "toString()" in both cases, so the meta method wins.
        fillGroovyMethods(clazz, methods);
        ci.addMethods(methods.values());
        // Constants are recorded by their toString value, in declaration order.
        if (clazz.isEnum()) {
            for (Object o : clazz.getEnumConstants()) {
                ci.addEnumValue(o.toString());
            }
        }
        return ci;
    }

    private static void fillGroovyMethods(Class<?> clazz, Map<String, MethodInfo> methods) {

        MetaClassRegistry metaClassRegistry = GroovySystem.getMetaClassRegistry();

        MetaClass metaClass = metaClassRegistry.getMetaClass(clazz);
        // The signature here uses canonical names, unlike the reflected one; a String[] parameter
        // gives "main(java.lang.String[])" here but "main([Ljava.lang.String;)" from reflection,
        // so both entries stay.
        for (MetaMethod metaMethod : metaClass.getMetaMethods()) {
            MethodInfo info = MethodInfo.fromMetaMethod(metaMethod);
            if (info != null) {
                methods.put(info.getSignature(), info);
            }
        }
    }

    /**
     * Visits depth-first: the class itself, then each interface and its supertypes, then the
     * superclass chain. Each visit adds a hierarchy entry, so a type reached by two paths is
     * listed twice, while duplicate methods collapse by signature.
     */
    private static void fillMethods(Class<?> clazz, Map<String, MethodInfo> methods, ClassInfo ci) {
        ci.addClassToHierarchy(clazz);
        for (Method method : clazz.getMethods()) {
            MethodInfo info = MethodInfo.fromMethod(method);
            if (info != null) {
                methods.put(info.getSignature(), info);
            }
        }
        for (Class<?> intf : clazz.getInterfaces()) {
            fillMethods(intf, methods, ci);
        }
        if (clazz.getSuperclass() != null) {
            fillMethods(clazz.getSuperclass(), methods, ci);
        }
    }

    /**
     * The top-level result: the class's own TypeInfo plus lists that stay null until something is
     * added.
     */
    @XmlRootElement
    public static class ClassInfo extends TypeInfo {

        @XmlElement
        private List<MethodInfo> methods;

        @XmlElement
        private List<String> enumValues;

        @XmlElement
        private List<TypeInfo> classHierarchy;

        ClassInfo(Class clazz) {
            super(clazz);
        }

        public List<MethodInfo> getMethods() {
            return methods;
        }

        public List<String> getEnumValues() {
            return enumValues;
        }

        /**
         * Appends directly, without the signature map used by getClassInfo, so repeated calls can
         * add duplicates.
         */
        public void addMethod(Method method) {
            if (methods == null) {
                methods = new ArrayList<>();
            }
            MethodInfo methodInfo = MethodInfo.fromMethod(method);
            if (methodInfo != null) {
                methods.add(methodInfo);
            }
        }

        void addEnumValue(String s) {
            if (enumValues == null) {
                enumValues = new ArrayList<>();
            }
            enumValues.add(s);
        }

        void addMethods(Collection<MethodInfo> methods) {
            if (this.methods == null) {
                this.methods = new ArrayList<>();
            }
            this.methods.addAll(methods);
        }

        public List<TypeInfo> getClassHierarchy() {
            return classHierarchy;
        }

        void addClassToHierarchy(Class clazz) {
            if (classHierarchy == null) {
                classHierarchy = new ArrayList<>();
            }
            classHierarchy.add(TypeInfo.fromType(clazz));
        }
    }

    @XmlRootElement
    public static class MethodInfo {

        /**
         * The signature joins the method name with the erased parameter class names, e.g. Map.put
         * gives "put(java.lang.Object,java.lang.Object)", while the return type keeps its generic
         * form.
         */
        static MethodInfo fromMethod(Method method) {
            MethodInfo mi = new MethodInfo(method.getName(), TypeInfo.fromType(method.getGenericReturnType()));
            mi.declaringClass = TypeInfo.fromType(method.getDeclaringClass());
            StringBuilder sb = new StringBuilder();
            sb.append(method.getName()).append("(");
            boolean first = true;
            // Reflected parameter names are real only when the class file records them; otherwise
            // Java supplies arg0, arg1 and so on.
            for (Parameter parameter : method.getParameters()) {
                mi.addParam(parameter);
                if (first) {
                    first = false;
                } else {
                    sb.append(",");
                }
                sb.append(parameter.getType().getName());
            }
            sb.append(")");
            mi.setSignature(sb.toString());
            // Static wins over getter; any zero-argument instance method whose name starts with
            // "get", such as getClass, counts as a GETTER.
            if (Modifier.isStatic(method.getModifiers())) {
                mi.setCategory(ClassInfoBuilder.MethodType.STATIC_FUNCTION);
            } else if (method.getParameterCount() == 0 && method.getName().startsWith("get")) {
                mi.setCategory(ClassInfoBuilder.MethodType.GETTER);
            } else {
                mi.setCategory(ClassInfoBuilder.MethodType.FUNCTION);
            }
            return mi;
        }

        /**
         * Built from a Groovy meta method; it has no parameter names, so they are numbered arg0,
         * arg1 in order.
         */
        static MethodInfo fromMetaMethod(MetaMethod method) {
            MethodInfo mi = new MethodInfo(method.getName(), TypeInfo.fromType(method.getReturnType()));
            mi.declaringClass = TypeInfo.fromCachedClass(method.getDeclaringClass());
            boolean isStatic = Modifier.isStatic(method.getModifiers());
            // GeneratedMetaMethod instances are marked Groovy; NewMetaMethod instances are marked
            // by the package of their implementing class; otherwise both flags stay null.
            if (method instanceof GeneratedMetaMethod) {
                mi.setGroovy(true);
            } else if (method instanceof NewMetaMethod) {
                if (((NewMetaMethod) method).getCachedMethod().getDeclaringClass().getName().startsWith("com.fenvedex.groovy.extensions")) {
                    mi.setOurs(true);
                } else if (((NewMetaMethod) method).getCachedMethod().getDeclaringClass().getName().startsWith("org.codehaus.groovy")) {
                    mi.setGroovy(true);
                }
            }
            if (isStatic) {
                mi.setCategory(ClassInfoBuilder.MethodType.STATIC_FUNCTION);
            } else if (method.getNativeParameterTypes().length == 0 && method.getName().startsWith("get")) {
                mi.setCategory(ClassInfoBuilder.MethodType.GETTER);
            } else {
                mi.setCategory(ClassInfoBuilder.MethodType.FUNCTION);
            }
            StringBuilder sb = new StringBuilder();
            sb.append(method.getName()).append("(");
            int counter = 0;
            for (Class parameter : method.getNativeParameterTypes()) {
                mi.addParam("arg"+counter, parameter);
                // The comparison reads the counter before incrementing it, so the first parameter
                // gets no comma: foo(int, String) gives "foo(int,java.lang.String)".
                if (counter++ > 0) {
                    sb.append(",");
                }
                sb.append(parameter.getCanonicalName());
            }
            sb.append(")");
            mi.setSignature(sb.toString());
            return mi;
        }

        private void addParam(String name, Class parameter) {
            params.add(ParamInfo.fromParameter(name, parameter));
        }

        private void addParam(Parameter parameter) {
            params.add(ParamInfo.fromParameter(parameter));
        }

        @XmlElement
        private String name;

        @XmlElement
        private TypeInfo returns;

        @XmlElement
        private List<ParamInfo> params;

        @XmlElement
        private MethodType category;

        @XmlElement
        private TypeInfo declaringClass;

        /**
         * Boxed, so null means "not set" rather than false.
         */
        @XmlElement
        private Boolean isGroovy;

        @XmlElement
        private Boolean isOurs;

        @XmlElement
        private String signature;

        MethodInfo(String name, TypeInfo returns) {
            this.name = name;
            this.returns = returns;
            params = new ArrayList<>();
        }

        public String getName() {
            return name;
        }

        public TypeInfo getReturns() {
            return returns;
        }

        public List<ParamInfo> getParams() {
            return params;
        }

        public MethodType getCategory() {
            return category;
        }

        void setCategory(MethodType category) {
            this.category = category;
        }

        public TypeInfo getDeclaringClass() {
            return declaringClass;
        }

        public Boolean getGroovy() {
            return isGroovy;
        }

        public void setGroovy(Boolean groovy) {
            isGroovy = groovy;
        }

        public Boolean getOurs() {
            return isOurs;
        }

        public void setOurs(Boolean ours) {
            isOurs = ours;
        }

        public String getSignature() {
            return signature;
        }

        public void setSignature(String signature) {
            this.signature = signature;
        }
    }

    /**
     * Name and kind of one type; ClassInfo extends it, and it also describes return, parameter and
     * declaring types.
     */
    @XmlRootElement
    public static class TypeInfo {
        @XmlElement
        protected String name;

        @XmlElement
        protected TypeType type;

        /**
         * Uses the plain class name with no space replacement, so nested classes appear as
         * Outer$Inner.
         */
        TypeInfo(Class clazz) {
            name = clazz.getName();
            type = TypeType.fromClass(clazz);
        }

        TypeInfo(String name, TypeType type) {
            this.name = name;
            this.type = type;
        }

        static TypeInfo fromType(Type type) {
            // Spaces in the type name become non-breaking spaces; "java.util.Map<java.lang.String,
            // java.lang.Integer>" keeps a single U+00A0 after the comma.
            return new TypeInfo(type.getTypeName().replaceAll(" ", "\u00a0"), TypeType.fromType(type));
        }

        public static TypeInfo fromCachedClass(CachedClass type) {
            return new TypeInfo(type.getName().replaceAll(" ", "\u00a0"), TypeType.fromType(type.getTheClass()));
        }

        public String getName() {
            return name;
        }

        public TypeType getType() {
            return type;
        }
    }

    /**
     * One parameter's name and type.
     */
    @XmlRootElement
    public static class ParamInfo {
        @XmlElement
        private String name;

        @XmlElement
        private TypeInfo type;

        ParamInfo(String name, TypeInfo typeInfo) {
            this.name = name;
            this.type = typeInfo;
        }

        /**
         * Uses the parameterized type, so a List<String> parameter keeps its type argument in the
         * name.
         */
        static ParamInfo fromParameter(Parameter parameter) {
            return new ParamInfo(parameter.getName(),
                    TypeInfo.fromType(parameter.getParameterizedType()));
        }

        public static ParamInfo fromParameter(String name, Class parameter) {
            return new ParamInfo(name, TypeInfo.fromType(parameter));
        }

        public String getName() {
            return name;
        }

        public TypeInfo getType() {
            return type;
        }
    }

}
