package app.billing

/**
 * Where the host's purchase data comes from.
 */
interface DataSource
