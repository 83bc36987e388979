package fr.calvotia.industrialfacilities.block;

/**
 * « Caméra de sécurité » : <strong>clone fonctionnel</strong> du
 * {@link fr.calvotia.industrialfacilities.security.SecurityCameraBlock security_camera}.
 */
public class SecurityCameraBlock extends fr.calvotia.industrialfacilities.security.SecurityCameraBlock { }
