// A small stand-in for the old Restlet API, written for this project's callers (the database connector).
package org.restlet;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.restlet.data.Method;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.Resource;
import org.restlet.resource.Variant;

/**
 * Makes the target resource for each call and dispatches to it: GET sends the representation of the variant the
 * Accept header prefers (406 when none fits), POST/PUT/DELETE call post/put/delete when the resource allows them
 * (POST/PUT need an entity, else 400), other methods get 405.
 */
public class Finder extends Restlet {

    private final Class<? extends Resource> targetClass;

    public Finder(Context context, Class<? extends Resource> targetClass) {
        super(context);
        this.targetClass = targetClass;
    }

    public Resource createResource(Request request, Response response) {
        try {
            return targetClass.getConstructor(Context.class, Request.class, Response.class)
                    .newInstance(getContext(), request, response);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Could not create " + targetClass.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create " + targetClass.getName(), e);
        }
    }

    @Override
    public void handle(Request request, Response response) {
        Resource resource = createResource(request, response);
        Method method = request.getMethod();
        if (Method.GET.equals(method)) {
            Variant variant = preferredVariant(resource.getVariants(), request.getAccept());
            if (variant == null) {
                response.setStatus(Status.CLIENT_ERROR_NOT_ACCEPTABLE);
            } else {
                Representation entity = resource.getRepresentation(variant);
                response.setEntity(entity);
            }
        } else if (Method.POST.equals(method) || Method.PUT.equals(method)) {
            boolean post = Method.POST.equals(method);
            if (!(post ? resource.allowPost() : resource.allowPut())) {
                response.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
            } else if (!request.isEntityAvailable()) {
                response.setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
            } else if (post) {
                resource.post(request.getEntity());
            } else {
                resource.put(request.getEntity());
            }
        } else if (Method.DELETE.equals(method) && resource.allowDelete()) {
            resource.delete();
        } else {
            response.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
        }
    }

    /**
     * The variant with the highest quality in the Accept header (each variant rated by the most specific range that
     * names it), the first on a tie; the first variant when there is no Accept header; null when none fits.
     */
    private static Variant preferredVariant(List<Variant> variants, String accept) {
        if (accept == null || accept.trim().isEmpty()) {
            return variants.isEmpty() ? null : variants.get(0);
        }
        Variant best = null;
        double bestQuality = 0;
        for (Variant variant : variants) {
            String name = variant.getMediaType().getName().toLowerCase();
            int specificity = -1;
            double quality = 0;
            for (String range : accept.split(",")) {
                String[] parts = range.split(";");
                String type = parts[0].trim().toLowerCase();
                int s = type.equals(name) ? 2
                        : type.equals("*/*") ? 0
                        : type.endsWith("/*") && name.startsWith(type.substring(0, type.length() - 1)) ? 1 : -1;
                if (s > specificity) {
                    specificity = s;
                    quality = quality(parts);
                }
            }
            if (quality > bestQuality) {
                best = variant;
                bestQuality = quality;
            }
        }
        return best;
    }

    private static double quality(String[] rangeParts) {
        for (int i = 1; i < rangeParts.length; i++) {
            String p = rangeParts[i].trim();
            if (p.startsWith("q=")) {
                try {
                    return Double.parseDouble(p.substring(2).trim());
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 1;
    }
}
