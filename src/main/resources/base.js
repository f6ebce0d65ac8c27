// base.js: the project's own script, evaluated after jsrender.js in each script scope.
// Helpers that every template may use are defined here; none are needed yet.
