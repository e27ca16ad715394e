// Stand-in for com.danikula.aibolit.Aibolit, the entry point of the Aibolit injection library,
// which is not available from a package registry. A working replacement by reflection.
package com.danikula.aibolit;

import android.app.Activity;
import android.view.View;
import android.widget.RadioGroup;

import com.danikula.aibolit.annotation.AibolitSettings;
import com.danikula.aibolit.annotation.InjectOnClickListener;
import com.danikula.aibolit.annotation.InjectOnRadioGroupCheckedChangeListener;
import com.danikula.aibolit.annotation.InjectService;
import com.danikula.aibolit.annotation.InjectView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Injects views, services and listeners into the annotated fields and methods of a holder.
 */
public class Aibolit {

    private static final List<ServicesResolver> servicesResolvers = new ArrayList<ServicesResolver>();

    /**
     * Sets the activity's content view and injects the activity's members from it.
     */
    public static void setInjectedContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        doInjections(activity, activity.getWindow().getDecorView());
    }

    /**
     * Injects the view's members, looking views up in the view itself.
     */
    public static void doInjections(View view) {
        doInjections(view, view);
    }

    /**
     * Injects the holder's members, looking views up in the root.
     */
    public static void doInjections(Object holder, View root) {
        Class<?> holderClass = holder.getClass();
        AibolitSettings settings = holderClass.getAnnotation(AibolitSettings.class);
        boolean injectSuperclasses = settings != null && settings.injectSuperclasses();

        Class<?> currentClass = holderClass;
        do {
            injectFields(currentClass, holder, root);
            injectMethods(currentClass, holder, root);
            currentClass = currentClass.getSuperclass();
        } while (injectSuperclasses && currentClass != null && !isFrameworkClass(currentClass));
    }

    /** The newest resolver is asked first (a new application instance replaces an older one's services). */
    public static void addServicesResolver(ServicesResolver servicesResolver) {
        servicesResolvers.add(0, servicesResolver);
    }

    private static boolean isFrameworkClass(Class<?> clazz) {
        String name = clazz.getName();
        return name.startsWith("android.") || name.startsWith("java.");
    }

    private static void injectFields(Class<?> clazz, Object holder, View root) {
        for (Field field : clazz.getDeclaredFields()) {
            InjectView injectView = field.getAnnotation(InjectView.class);
            if (injectView != null) {
                View view = findView(root, injectView.value(), field.toString());
                if (!field.getType().isInstance(view)) {
                    throw new InjectingException(String.format("View %s with id 0x%x can't be injected into field %s",
                            view.getClass().getName(), injectView.value(), field));
                }
                setField(field, holder, view);
            }
            if (field.isAnnotationPresent(InjectService.class)) {
                setField(field, holder, resolveService(field));
            }
        }
    }

    private static Object resolveService(Field field) {
        for (ServicesResolver servicesResolver : servicesResolvers) {
            Object service = servicesResolver.resolve(field.getType());
            if (service != null) {
                return service;
            }
        }
        throw new InjectingException("No service resolved for field " + field);
    }

    private static void setField(Field field, Object holder, Object value) {
        try {
            field.setAccessible(true);
            field.set(holder, value);
        } catch (IllegalAccessException e) {
            throw new InjectingException("Can't set field " + field, e);
        } catch (IllegalArgumentException e) {
            throw new InjectingException("Can't set field " + field, e);
        }
    }

    private static void injectMethods(Class<?> clazz, final Object holder, View root) {
        for (final Method method : clazz.getDeclaredMethods()) {
            InjectOnClickListener onClick = method.getAnnotation(InjectOnClickListener.class);
            if (onClick != null) {
                checkMethod(method, View.class);
                View view = findView(root, onClick.value(), method.toString());
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        invoke(method, holder, v);
                    }
                });
            }
            InjectOnRadioGroupCheckedChangeListener onCheckedChange = method
                    .getAnnotation(InjectOnRadioGroupCheckedChangeListener.class);
            if (onCheckedChange != null) {
                checkMethod(method, RadioGroup.class, int.class);
                View view = findView(root, onCheckedChange.value(), method.toString());
                if (!(view instanceof RadioGroup)) {
                    throw new InjectingException(String.format("View %s with id 0x%x for method %s is not a RadioGroup",
                            view.getClass().getName(), onCheckedChange.value(), method));
                }
                ((RadioGroup) view).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        invoke(method, holder, group, checkedId);
                    }
                });
            }
        }
    }

    private static void checkMethod(Method method, Class<?>... parameterTypes) {
        if (method.getReturnType() != void.class || !Arrays.equals(method.getParameterTypes(), parameterTypes)) {
            throw new InjectingException(String.format("Method %s must be void and take %s", method,
                    Arrays.toString(parameterTypes)));
        }
    }

    private static View findView(View root, int id, String member) {
        View view = root.findViewById(id);
        if (view == null) {
            throw new InjectingException(String.format("View with id 0x%x for %s not found", id, member));
        }
        return view;
    }

    private static void invoke(Method method, Object holder, Object... args) {
        try {
            method.setAccessible(true);
            method.invoke(holder, args);
        } catch (IllegalAccessException e) {
            throw new InjectingException("Can't invoke method " + method, e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        }
    }
}
