package com.sollanix.alimentador;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int fondo = 0x7f060070;
        public static int panel = 0x7f0603b2;
        public static int borde = 0x7f060023;
        public static int texto = 0x7f0603ca;
        public static int suave = 0x7f0603c3;
        public static int verde = 0x7f0603cd;
        public static int rojo = 0x7f0603be;
        public static int amarillo = 0x7f06001b;
        public static int azul = 0x7f06001e;
        public static int panel2 = 0x7f0603b3;
        public static int icono_fondo = 0x7f060075;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int icono_frente = 0x7f080101;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 0x7f0f0000;
    }

    public static final class style {

        private style() {
        }

        public static int Tema = 0x7f1201d9;
        public static int Tema_Dialogo = 0x7f1201da;
    }
}
