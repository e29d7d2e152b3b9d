/*
 * Holds the user and password bound from the elasticsearch.auth properties; both getters are
 * @NotNull, so configuration validation fails when either is unset.
 */
package io.prestosql.elasticsearch;

import io.airlift.configuration.Config;
import io.airlift.configuration.ConfigSecuritySensitive;

import javax.validation.constraints.NotNull;

public class PasswordConfig
{
    private String user;
    private String password;

    @NotNull
    public String getUser()
    {
        return user;
    }

    @Config("elasticsearch.auth.user")
    public PasswordConfig setUser(String user)
    {
        this.user = user;
        return this;
    }

    @NotNull
    public String getPassword()
    {
        return password;
    }

    /**
     * Marked security sensitive so the password is masked where configuration values are shown.
     */
    @Config("elasticsearch.auth.password")
    @ConfigSecuritySensitive
    public PasswordConfig setPassword(String password)
    {
        this.password = password;
        return this;
    }
}
