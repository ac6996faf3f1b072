// Stand-in for Box's cloud API, not Box itself: an error reply in the shapes the Box Java SDK reads
// (API errors {type, status, code, message, request_id}; OAuth errors {error, error_description}).
package standin.box;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import java.util.UUID;

final class ApiError extends RuntimeException {
    private static final long serialVersionUID = 1L;
    final int status;
    final transient JsonObject body;

    private ApiError(int status, JsonObject body) {
        super(body.toString());
        this.status = status;
        this.body = body;
    }

    static ApiError api(int status, String code, String message) {
        return new ApiError(status, Json.object().add("type", "error").add("status", status).add("code", code)
            .add("message", message).add("request_id", UUID.randomUUID().toString().replace("-", "").substring(0, 16)));
    }

    static ApiError oauth(String error, String description) {
        return new ApiError(400, Json.object().add("error", error).add("error_description", description));
    }

    static ApiError notFound() {
        return api(404, "not_found", "Not Found");
    }

    static ApiError forbidden() {
        return api(403, "access_denied_insufficient_permissions", "Access denied - insufficient permission");
    }

    static ApiError badRequest(String code, String message) {
        return api(400, code, message);
    }

    static ApiError unauthorized() {
        return api(401, "unauthorized", "Unauthorized: a valid access token is required");
    }
}
