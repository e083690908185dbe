// A small stand-in for the old Restlet API, written for this project's callers (the database connector).
package org.restlet;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;

/**
 * Routes a call by the rest of its path (after the application's base). A template such as "/{a}/{b}/schema" matches
 * the start of that path, each variable one path segment. The template matching the longest part of the path wins,
 * on a tie the one attached first; its variables go, as sent, into the request attributes. Else the default, else 404.
 */
public class Router extends Restlet {

    private static final Pattern VARIABLE = Pattern.compile("\\{([^}]+)\\}");

    private final List<Route> routes = new ArrayList<>();
    private Restlet defaultRestlet;

    public Router(Context context) {
        super(context);
    }

    public void attach(String template, Restlet target) {
        routes.add(new Route(template, target));
    }

    public void attachDefault(Restlet target) {
        this.defaultRestlet = target;
    }

    @Override
    public void handle(Request request, Response response) {
        String path = request.getResourceRef().getRemainingPart();
        Route best = null;
        Matcher bestMatch = null;
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(path);
            if (m.lookingAt() && (bestMatch == null || m.end() > bestMatch.end())) {
                best = route;
                bestMatch = m;
            }
        }
        if (best != null) {
            for (int i = 0; i < best.variables.size(); i++) {
                request.getAttributes().put(best.variables.get(i), bestMatch.group(i + 1));
            }
            best.target.handle(request, response);
        } else if (defaultRestlet != null) {
            defaultRestlet.handle(request, response);
        } else {
            response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
        }
    }

    private static final class Route {
        final Pattern pattern;
        final List<String> variables = new ArrayList<>();
        final Restlet target;

        Route(String template, Restlet target) {
            this.target = target;
            StringBuilder regex = new StringBuilder();
            Matcher m = VARIABLE.matcher(template);
            int last = 0;
            while (m.find()) {
                regex.append(Pattern.quote(template.substring(last, m.start()))).append("([^/]+)");
                variables.add(m.group(1));
                last = m.end();
            }
            regex.append(Pattern.quote(template.substring(last)));
            this.pattern = Pattern.compile(regex.toString());
        }
    }
}
