/*
 * Turns the "account_connections" payload from ApiClient into an immutable summary of the provider
 * limit, the current connections, and how many parallel slots may be used, at most four.
 */
package com.rennozo.five;

import org.json.JSONObject;

public final class ConnectionAllowance {
  public final int slots;
  public final int providerMaximum;
  public final int activeConnections;
  public final boolean known;
  public final boolean unlimited;

  private ConnectionAllowance(int slots, int providerMaximum, int active,
                              boolean known, boolean unlimited) {
    this.slots = slots;
    this.providerMaximum = providerMaximum;
    activeConnections = active;
    this.known = known;
    this.unlimited = unlimited;
  }

  public static ConnectionAllowance parse(JSONObject data) {
    if (data == null || !data.optBoolean("account_active")) {
      throw new IllegalArgumentException("Conta indisponível.");
    }
    // integer yields -1 for absent, null or non-digit values such as "-3" or "5.0", which leaves
    // the limit unknown.
    int maximum = integer(data.opt("max_connections"));
    boolean known = data.optBoolean("limit_known") && maximum >= 0;
    boolean unlimited = known && maximum == 0 && data.optBoolean("unlimited");
    // No máximo 4 vagas; sem limite conhecido, apenas uma.
    int slots = !known || (maximum <= 0 && !unlimited) ? 1
        : unlimited ? 4 : Math.min(4, maximum);
    return new ConnectionAllowance(
        slots, maximum, integer(data.opt("active_cons")), known, unlimited);
  }

  private static int integer(Object value) {
    if (value == null || value == JSONObject.NULL) return -1;
    String text = String.valueOf(value).trim();
    // Nine digits always fit in an int, so parsing cannot overflow here.
    if (!text.matches("[0-9]{1,9}")) return -1;
    try { return Integer.parseInt(text); } catch (NumberFormatException rejected) { return -1; }
  }

  public static ConnectionAllowance read(ApiClient api) throws Exception {
    Object payload = api.data("account_connections");
    if (!(payload instanceof JSONObject)) throw new IllegalStateException("Resposta de conexões inválida.");
    return parse((JSONObject) payload);
  }
}
