package com.quadarix.siniestros;

/**
 * Clase de recursos.
 */
public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f080066;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;

        private mipmap() {}
    }

    public static final class color {
        public static int cian_sinister = 0x7f06002c;
        public static int fondo_sinister = 0x7f060033;
        public static int fondo_ventana = 0x7f060034;
        public static int naranja_sinister = 0x7f060045;

        private color() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001e;

        private string() {}
    }

    public static final class style {
        public static int Theme_Siniestros = 0x7f0f010e;

        private style() {}
    }

    public static final class xml {
        public static int archivos_compartidos = 0x7f110000;

        private xml() {}
    }
}
